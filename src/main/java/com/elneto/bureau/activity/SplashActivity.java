/*
 * Decides where the app goes at startup. When the network is available, GetAppInfoTask fetches
 * version info through ApiClient, and handleResult passes the parsed AppInfo to checkVersion;
 * without a network, or on any request failure, the user goes to LoginActivity. A newer server
 * versionCode triggers an update dialog: remark "0" offers an optional update handed to
 * UpdateService, and remark "1" forces an in-activity download. In the forced case, DownloadTask
 * writes the APK, reports progress through mHandler, and installApk opens the installer only if
 * the archive's package name and signatures match this app. Otherwise toNextPage routes by a
 * launch counter: the guide on first run, then an automatic login with stored credentials, then
 * the login screen.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.AppInfo;
import com.elneto.bureau.utils.CryptoUtils;
import com.elneto.bureau.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONObject;

import update.UpdateService;

public class SplashActivity extends BaseActivity {
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    private SharedPreferences preferences;
    private ProgressBar mProgress;
    /**
     * Message codes sent from DownloadTask to mHandler: DOWN_UPDATE refreshes the progress bar and
     * percentage text, and DOWN_OVER finishes the activity and starts installation.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    /**
     * Download percentage written by the download thread and read by mHandler on the main thread.
     */
    private int progress;
    private Dialog downloadDialog;
    private TextView percentage;
    private TextView text;
    private TextView text2;
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Inflated once here and reused as the content view of whichever update dialog
        // checkVersion builds.
        view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
        GroupApplication app = getApp();
        // When offline, version checking is skipped entirely and the user goes straight to the
        // login screen.
        if (app.isNetworkConnected()) {
            mGetAppInfoTask = new GetAppInfoTask();
            mGetAppInfoTask.execute();
        } else {
            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
            jumpToLogin();
        }
    }

    Handler handler;

    public SplashActivity() {
        super();
        // A Handler created without a Looper binds to the constructing thread's looper; toNextPage
        // uses it for the delayed navigation after login.
        handler = new Handler();

    }

    /**
     * Version codes are compared through static fields on UpdateFlags. For example, local 12 and
     * server 13 shows a dialog, while equal codes go straight to toNextPage. If the server code is
     * higher but remark is neither "0" nor "1", no dialog is shown and no navigation happens.
     */
    private void checkVersion(final AppInfo appInfo) {
        AlertDialog.Builder builder;
        try {
            update.UpdateFlags.localVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            update.UpdateFlags.serverVersionCode = appInfo.getVersionCode();
        } catch (Exception e) {
            e.printStackTrace();
            jumpToLogin();
        }
        if (update.UpdateFlags.localVersionCode < update.UpdateFlags.serverVersionCode) {
            // Optional update: "later" continues to the next page, and "upgrade" passes the
            // download URL to UpdateService and continues without waiting for the download.
            if (appInfo.getRemark().equals("0")) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("版本升级")
                        .setCancelable(false)
                        .setView(view)
                        .setPositiveButton("稍后", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                toNextPage();
                            }
                        }).setNegativeButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SplashActivity.this, UpdateService.class);
                        intent.putExtra("titleId", R.string.app_name);
                        intent.putExtra("download", appInfo.getDownload());
                        startService(intent);
                        toNextPage();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // These views are looked up after show(), once the dialog's content, including the
                // inflated update view, is in place.
                text = (TextView) alertDialog.findViewById(R.id.message);
                text2 = (TextView) alertDialog.findViewById(R.id.update_version);
                text.setMovementMethod(ScrollingMovementMethod.getInstance());
                text.setText(Html.fromHtml(appInfo.getInfo()));
                // The size is divided by 1024*1024 to give megabytes and formatted with one
                // decimal place. For example, 5242880 bytes gives 5, shown as "5.0M".
                text2.setText("发现新版本" + appInfo.getVersion() + ",安装包大小" + new DecimalFormat("#.0").format(appInfo.getSize() / (1024 * 1024)) + "M"
                        + ",是否现在升级?");
            } else if (appInfo.getRemark().equals("1")) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("版本升级")
                        .setCancelable(false)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set back to true so the download loop keeps going until the
                                // stream ends or the user closes the progress dialog.
                                interceptFlag = true;
                                showDownloadDialog(appInfo);
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                text = (TextView) alertDialog.findViewById(R.id.message);
                text2 = (TextView) alertDialog.findViewById(R.id.update_version);
                text.setMovementMethod(ScrollingMovementMethod.getInstance());
                text.setText(Html.fromHtml(appInfo.getInfo()));
                text2.setText("发现新版本" + appInfo.getVersion() + ",安装包大小" + new DecimalFormat("#.0").format(appInfo.getSize() / (1024 * 1024)) + "M"
                        + ",是否现在升级?");
            }

        } else {
            toNextPage();
        }
    }

    /**
     * Reads the "count" preference; 0 means the app has never routed past this screen, so the
     * guide is shown. The counter is incremented after every call whichever branch runs, so the
     * guide appears only on the first routing.
     */
    private void toNextPage() {
        /**判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面*/
        preferences = getSharedPreferences("count", MODE_PRIVATE);
        int count = preferences.getInt("count", 0);
        if (count == 0) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), GuideViewPage.class);
            startActivity(intent);
            finish();
        } else {
            SharedPreferences sp = getSharedPreferences(GroupApplication.PREFERENCE_NAME, MODE_PRIVATE);
            String loginName = sp.getString("uid", "");
            String password = sp.getString("pwd", "");
            // The stored password is decoded with CRYPTO_KEY only when one is present; an empty
            // value stays empty and leads to the login screen.
            if (password != null && !password.equals("")) {
                password = CryptoUtils.decode(GroupApplication.CRYPTO_KEY, password);
            }
            // Automatic login needs both a stored uid and a password; if either is missing, the
            // user goes to the login screen.
            if (!StringUtils.isEmpty(loginName) && !StringUtils.isEmpty(password)) {
                try {
                    GroupApplication.LoginCompletedListener listener = new GroupApplication.LoginCompletedListener() {
                        @Override
                        public void onLoginSuccess(String newPhone) {
                            // After a successful login, navigation waits 2000 ms on the handler
                            // created in the constructor.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent=new Intent();
                                    String fromChatNoitce=getIntent().getStringExtra("fromChatNoitce");
                                    boolean fromJPush=getIntent().getBooleanExtra("fromJPush",false);
                                    // There are three outcomes. With no fromChatNoitce marker and
                                    // the boolean extra false, Main is started. With no marker and
                                    // the extra true, the method returns early: nothing is
                                    // started, the activity stays, and the IM login below is
                                    // skipped. With the marker present, the intent has no
                                    // component, so nothing is started but the activity finishes.
                                    if(fromChatNoitce==null||!fromChatNoitce.equals("fromChatNoitce")){
                                        if(fromJPush){
                                            return;
                                        }
                                        intent.setClass(SplashActivity.this,Main.class);
                                    }
                                    if (intent.getComponent() != null) {
                                        startActivity(intent);
                                    }
                                    finish();
                                    // After leaving this screen, a second login runs with the
                                    // app's uid and stored password. Each callback only shows a
                                    // toast, posted through runOnUiThread so it appears on the
                                    // main thread whichever thread calls back.
                                    getApp().loginYunWangIM(getApp().getUid(),getApp().getHxPwd(), new GroupApplication.LoginYWIMListener() {
                                        @Override
                                        public void onLoginYWProgress(int progress, String info) {

                                        }

                                        @Override
                                        public void onLoginSuccess(final String text) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApp(), text, Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onFailed(String s, final String s2) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApp(), s2, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }


                                        @Override
                                        public void onLoginYWFailed(int errCode, final String s) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApp(), s, Toast.LENGTH_SHORT).show();

                                                }
                                            });
                                        }
                                    });
                                }
                            }, 2000);
                        }

                        @Override
                        public void onLoginAppServerFailed(String newPhone, String errorcode, String message) {
                            Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                            jumpToLogin();
                        }

                        @Override
                        public void onFailed(String newPhone, String errorcode, String message) {
                            Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                            jumpToLogin();
                        }

                        @Override
                        public void onFirstLogin() {
                            Intent intent = new Intent();
                            intent.setClass(SplashActivity.this, LoginActivity.class);
                            startActivity(intent);

                            finish();
                        }

                    };
                    // Navigation is driven entirely by the listener callbacks above; an exception
                    // thrown while starting the login is only logged.
                    getApp().login(loginName, password, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                jumpToLogin();
            }

        }
        // Runs for every branch, including the guide, so the next launch sees a non-zero count.
        SharedPreferences.Editor editor = preferences.edit();
        count++;
        editor.putInt("count", count);
        editor.commit();
    }

    /**
     * Applies DownloadTask's messages on the main thread. DOWN_OVER calls finish before
     * installApk, so the installer is launched as this screen closes.
     */
    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    percentage.setText(progress + "%");
                    break;
                case DOWN_OVER:
                    finish();
                    installApk();
                    break;
            }
        }
    };


    /**
     * Builds a non-cancelable progress dialog and starts the download. Its "close" button finishes
     * the activity and clears interceptFlag, which DownloadTask checks after each written chunk to
     * stop.
     */
    @SuppressLint("InflateParams")
    public void showDownloadDialog(final AppInfo appInfo) {
        // 构建软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在下载中...");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                interceptFlag = false;
            }
        });
        // 给下载对话框增加进度条
        LayoutInflater from = LayoutInflater.from(this);
        View v = from.inflate(R.layout.update_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        downloadDialog = builder.create();
        downloadDialog.show();
        // Looked up after show(), once the dialog has installed the inflated progress view.
        percentage = (TextView) downloadDialog.findViewById(R.id.percentage);
        downloadApk(appInfo);
    }

    /**
     * Shared with the download thread: true lets the copy loop continue, and false stops it after
     * the current chunk.
     */
    private boolean interceptFlag = true;
    GetAppInfoTask mGetAppInfoTask;

    private void downloadApk(AppInfo appInfo) {
        new DownloadTask(appInfo).start();

    }

    /**
     * Downloads appInfo's APK to a fixed file on external storage. It reports percentage progress
     * through mHandler and sends DOWN_OVER only when the stream ends.
     */
    class DownloadTask extends Thread {
        private AppInfo appInfo;

        public DownloadTask(AppInfo appInfo) {
            this.appInfo = appInfo;
        }

        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(appInfo.getDownload());
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // The Content-Length header is the denominator for progress.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                File file = new File("/sdcard/MibabyDown/");
                if (!file.exists()) {
                    file.mkdir();
                }
                File ApkFile = new File("/sdcard/MibabyDown/youjiaotong.apk");
                fos = new FileOutputStream(ApkFile);

                int count = 0;
                // Reads the stream in chunks of up to 200 KB.
                byte[] buffer = new byte[1024 * 200];
                while (true) {
                    int numread = is.read(buffer);
                    count += numread;
                    // Percentage of bytes read so far. For example, 409600 of 2048000 bytes gives
                    // 20.
                    progress = (int) (((float) count / length) * 100);
                    // 更新进度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // A read returning -1 or 0 ends the loop and sends DOWN_OVER, which leads to
                    // installation.
                    if (numread <= 0) {
                        // 下载完成
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    // 写入文件
                    fos.write(buffer, 0, numread);
                    // Checked after each chunk is written. Stopping this way sends no DOWN_OVER,
                    // so no installation follows.
                    if (!interceptFlag) {// 取消下载
                        break;
                    }
                }// 点击取消就停止下载
                fos.close();
                is.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }
    }


    // 安装apk
    private void installApk() {
        // Reads the same fixed path DownloadTask wrote to. A file that fails the signature check
        // is deleted, and no installer is opened.
        File apkFile = new File("/sdcard/MibabyDown/youjiaotong.apk");
        Log.e("OpenFile", apkFile.getName());
        if (!isSignedLikeInstalledApp(apkFile)) {
            apkFile.delete();
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the system installer with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK is
        // added to the intent.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Returns true only if the archive parses, declares this app's package name, carries at least
     * one signature, and has a signature array equal element by element, in order, to the
     * installed app's. Any exception returns false.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shared fallback for missing network, request failures and login failures: opens
     * LoginActivity and closes this screen.
     */
    private void jumpToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Runs the version request off the main thread. An exception is passed to publishProgress as
     * the progress object, so onProgressUpdate can set hasError, show a toast and go to login on
     * the main thread. onPostExecute still runs afterwards with a null result.
     */
    class GetAppInfoTask extends AsyncTask<String, Object, Result>{

        boolean hasError;

        @Override
        protected Result doInBackground(String... strings) {
            return requestAppInfo(strings);
        }

        @Override
        protected void onPostExecute(Result result) {

            handleResult(result);
        }

        protected Result requestAppInfo(String... strings){
            Result result = null;
            try{
                result = ApiClient.updateApp(getApp());
            }catch (Exception e){
                e.printStackTrace();
                this.publishProgress(e);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            if (objects != null && objects.length > 0) {
                Object ext = objects[0];
                if (ext != null && ext instanceof Exception) {
                    hasError = true;
                    Toast.makeText(SplashActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    jumpToLogin();
                }
            }
        }

        protected void handleResult(Result result){
            try {
                // Only a result with code "10000" and no earlier error proceeds to version
                // checking; anything else shows a toast and goes to login. Any exception in this
                // method is only logged.
                if (hasError||result == null||!result.getCode().equals("10000")) {
                    Toast.makeText(SplashActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                    jumpToLogin();
                } else {
                    Log.i("splashActivity", result.toString());
                    // The entity is expected to be a JSONObject, which AppInfo.parse turns into
                    // the version details that checkVersion compares.
                    JSONObject jsonObject = (JSONObject) result.entity;
                    AppInfo appInfo = AppInfo.parse(jsonObject);
                    checkVersion(appInfo);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }
}
