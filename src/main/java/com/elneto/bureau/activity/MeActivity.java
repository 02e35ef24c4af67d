/*
 * Shows the signed-in user's name, avatar and cache size, and sends taps to other screens, to
 * cache clearing, to logout and to an update check. The update check runs GetAppInfoTask on a pool
 * thread, and its result reaches checkVersion on the main thread. checkVersion compares version
 * codes and, depending on the remark field, either hands the download to UpdateService or opens a
 * progress dialog and starts DownloadTask. DownloadTask writes the package to a fixed
 * external-storage file and reports through mHandler, sharing the progress field with it. On
 * completion, installApk checks the archive's package name and signatures before launching the
 * system installer.
 */
package com.elneto.bureau.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.AppInfo;
import com.elneto.bureau.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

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

import update.UpdateFlags;
import update.UpdateService;

/**
 * 我的页面
 */
public class MeActivity extends BaseActivity {

    /**
     * Message codes for mHandler: DOWN_UPDATE redraws mProgress from progress, DOWN_OVER
     * closes the download dialog and starts the install check, and DOWN_ERROR closes it, deletes
     * the partial file and shows the network error.
     */
    private ImageView message;
    
    private String name;
    private int gender;
    private String uType;
    private TextView userName;
    private ImageView userImg;
    
    private LinearLayout title_back;
    private ImageLoader imageLoader;
    
    
    /**
     * Shows the combined size of the image disk cache and the app's external files directory;
     * toClean hides it and onResume shows it again.
     */
    private TextView tvCache;
    /**
     * The update_dialog layout, inflated once in onCreate and set as the body of every update
     * dialog built in checkVersion; its message and update_version views are filled after the
     * dialog is shown.
     */
    private View view;
    /**
     * Spinner shown while the update check runs; GetAppInfoTask dismisses it on both the exception
     * path and the result path.
     */
    private ProgressDialog progressdialog;
    /**
     * Built on the first call to checkVersion that finds a newer version, and reshown rather than
     * rebuilt on later calls.
     */
    AlertDialog updateDialog;
    GetAppInfoTask mGetAppInfoTask;

    private static final int DOWN_UPDATE = 1;   //更新进度条
    private static final int DOWN_OVER = 2; //完成 
    private static final int DOWN_ERROR = 3;
    private ProgressBar mProgress;
    private ProgressDialog mProgressDialog;
    /**
     * Percentage written by the DownloadTask thread and read by mHandler on the main thread when
     * DOWN_UPDATE arrives.
     */
    private int progress;   //下载进度
    /**
     * DownloadTask stops its read loop when this becomes true.
     */
    private boolean interceptFlag   = false;    //用于标记是否取消下载 

    /**
     * Non-cancelable dialog that holds mProgress; showDownloadDialog creates it and mHandler
     * dismisses it on DOWN_OVER or DOWN_ERROR.
     */
    private Dialog downloadDialog;
    private static final int REQUST_CODE_LOGOUT = 1234;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        message = (ImageView) findViewById(R.id.me_message);
        tvCache = (TextView) findViewById(R.id.tvCache);
        //升级相关
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent so it can be attached to an update dialog later.
        view = factory.inflate(R.layout.update_dialog, null);
        mProgressDialog = new ProgressDialog(MeActivity.this);
        mProgressDialog.setMessage("加载中...");
        
        
        Intent intent = getIntent();
        
        String from = intent.getStringExtra("isFrom");
        
        userName = (TextView) findViewById(R.id.me_user_name);
        userImg = (ImageView) findViewById(R.id.me_user_img);
        //android-universal-image-loader
        imageLoader = ImageLoader.getInstance();
        // The reported cache is the image loader's disk cache plus everything under the external
        // files directory; for example, 3145728 plus 2097152 bytes passes 5242880 to
        // formatFileSize.
        long cacheSize = 0;
        long cacheSize2=0;
        long cacheSize3=0;
        cacheSize2 = FileUtils.getDirSize(imageLoader.getDiskCache().getDirectory());
        cacheSize3 = FileUtils.getDirSize(this.getExternalFilesDir(""));
        cacheSize = cacheSize2+cacheSize3;
            tvCache.setText(FileUtils.formatFileSize(cacheSize));
        
        // Any failure while reading the current user is caught here, including a null portrait
        // dereferenced inside initAvatar, so the screen still opens.
        try {
            name = getApp().getCurrentUser().getName();
            
            userName.setText(name);
            initAvatar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Name and avatar are refreshed on every resume, so changes to the current user appear
        // when returning to this screen.
        imageLoader = ImageLoader.getInstance();
        String name = getApp().getCurrentUser().getName();
            userName.setText(name);
        // initAvatar dereferences the portrait, so it is called only when one exists.
        if(getApp().getCurrentUser().getPortrait()!=null){
            initAvatar();
        }
        // Recomputed on each resume, and the label is made visible again because toClean hides it.
        long cacheSize = 0;
        long cacheSize2=0;
        long cacheSize3=0;
        cacheSize2 = FileUtils.getDirSize(imageLoader.getDiskCache().getDirectory());
        cacheSize3 = FileUtils.getDirSize(this.getExternalFilesDir(""));
        cacheSize = cacheSize2+cacheSize3;
            tvCache.setText(FileUtils.formatFileSize(cacheSize));
            tvCache.setVisibility(View.VISIBLE);

    }
    

    /**
     * 个人信息 
     * @param view
     */
    public void myInfo(View view) {
        Intent i=new Intent();
        i.setClass(this, UserInfoActivity.class);
        startActivity(i);
        
    }
    
    /**
     * 清除缓存
     * @param view
     */
    public void toClean(View view) {
        // Empties both sources counted in the cache size: the image loader's disk cache and the
        // external files directory.
        imageLoader.clearDiskCache();
        long cacheSize = FileUtils.getDirSize(imageLoader.getDiskCache().getDirectory());
        FileUtils.deleteAllFiles(this.getExternalFilesDir(""));
        
        // The label is hidden rather than set to zero; onResume restores it with a fresh size.
        tvCache.setVisibility(View.GONE);
        Toast.makeText(this, "缓存已清空", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 消息
     * @param view
     */
    public void getMessage(View view) {
        Intent i=new Intent();
        i.setClass(this, MessageActivity.class);
        startActivity(i);
    }
    
    /**
     * 上传
     * @param view
     */
    public void startUpLoadActivity(View view) {
        startActivity(new Intent(this,TransmissionActivity.class));
    }
    
    /**
     * 上传设置
     * @param view
     */
    public void uploadSet(View view) {
        startActivity(new Intent(this,TransmissionSetting.class));
    }
    
    /**
     * 常见问题
     * @param view
     */
    public void toNormalQuestion(View view) {
        Intent i = new Intent();
        i.setClass(this, NormalQuestionActivity.class);
        startActivity(i);
    }

    /**
     * 关于
     * @param view
     */
    public void toAbout(View view) {
        Intent i=new Intent();
        i.setClass(this, AboutActivity.class);
        startActivity(i);
    }
    
    /**
     * 退出登录
     * @param view
     */
    public void logout(View view) {
        AlertDialog.Builder builder = new  AlertDialog.Builder(MeActivity.this);
        builder.setMessage("确定退出此账号?");
        // Logout runs only on confirmation; the cancel button just dismisses the dialog.
        builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getApp().logout();
            }
        });
        
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.show();
    }
    
    /**
     * 反馈
     * @param view
     */
    public void toFeedBack(View view) {
        startActivity(new Intent(this,FeedBackActivity.class));
    }

    /**
     * 检查升级
     * @param view
     */
    public void onClick(View view) {
        // The spinner must exist before the task starts, because the task dismisses it from
        // onProgressUpdate or handleResult.
        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage("检查中...");
        progressdialog.show();
        mGetAppInfoTask = new GetAppInfoTask();
        // Runs on the shared thread pool instead of the default serial executor, passing an empty
        // String array that doInBackground casts back to String[].
        mGetAppInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
    
    /**
     * 下载版本弹出框
     * @param info
     */
    public void showDownloadDialog(AppInfo info) { 
        AlertDialog.Builder builder = new AlertDialog.Builder(MeActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("版本更新...");
        // Back presses and outside taps cannot close it, so it stays up until mHandler closes it
        // when the download ends or fails.
        builder.setCancelable(false);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.update_progress, null);
        // Kept in a field so mHandler can set it from progress.
        mProgress = (ProgressBar)v.findViewById(R.id.progress);
        
        builder.setView(v); 
        

        
        downloadDialog = builder.create();
        downloadDialog.show(); 

        
        // The dialog is shown before the download thread starts, because mHandler sets mProgress
        // and dismisses downloadDialog when messages arrive.
        downloadApk(info);

    }
    /**
     * 对比版本弹出框
     * @param info
     */
    public void checkVersion(AppInfo info) {
            // Both codes are stored in shared UpdateFlags fields; if reading either one throws,
            // the comparison below uses whatever values those fields already hold.
            try {  
                //获取当前的版本号  
                UpdateFlags.localVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;  
                //获取服务器的版本号  
                UpdateFlags.serverVersionCode = info.getVersionCode();  
            } catch (Exception e) {  
                e.printStackTrace();  
            } 
            //弹出版本更新对话框   
            if (UpdateFlags.localVersionCode < UpdateFlags.serverVersionCode) {  
                // Remark "0" hands the download to UpdateService with the app name resource and
                // the download URL; remark "1" downloads inside this activity with a progress
                // dialog. Any other remark shows nothing.
                if(info.getRemark().equals("0")){
                    
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);  
                    // The positive button, labeled later, only dismisses; the negative button
                    // performs the upgrade.
                    dialogBuilder.setTitle("版本升级")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false).setView(view)
                    .setPositiveButton("稍后",new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } 
                    }).setNegativeButton("升级", new DialogInterface.OnClickListener() {  
                        @Override  
                        public void onClick(DialogInterface dialog, int which) {  
                            Intent intentService = new Intent(MeActivity.this, UpdateService.class);
                            intentService.putExtra("titleId", R.string.app_name);
                            intentService.putExtra("download", info.getDownload());
                                startService(intentService);
                        }  
                    });  

                    // Only the first builder is turned into a dialog, so a later call reuses that
                    // dialog's buttons and the info they captured, while the text views below are
                    // refilled.
                    if(updateDialog==null){
                        updateDialog = dialogBuilder.create();
                    };
                    updateDialog.show(); 
                    // These views live in the shared update_dialog layout and are looked up only
                    // after show.
                    TextView message =(TextView) updateDialog.findViewById(R.id.message);//版本信息
                    TextView update_version =(TextView) updateDialog.findViewById(R.id.update_version);//版本信息
                    message.setMovementMethod(ScrollingMovementMethod.getInstance());
                    message.setText(Html.fromHtml(info.getInfo())); 
                    // Size in megabytes with one decimal place; for example, 5242880 bytes divided
                    // by 1048576 gives 5, which prints as 5.0.
                    update_version.setText( "发现新版本"+info.getVersion()+",安装包大小"+new DecimalFormat("#.0").format((info.getSize()/(1024*1024)))+"M,"+"是否现在升级?");
                    
                }else if(info.getRemark().equals("1")){
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);  
                    dialogBuilder.setTitle("版本升级")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false).setView(view)
                    .setCancelable(false)
                    .setPositiveButton("关闭",new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } 
                    }).setNegativeButton("升级", new DialogInterface.OnClickListener() {  
                        @Override  
                        public void onClick(DialogInterface dialog, int which) {  
                            // Opens the progress dialog and starts DownloadTask.
                            showDownloadDialog(info);
                        }  
                    });  

                    if(updateDialog==null){
                        updateDialog = dialogBuilder.create();
                    }
                    updateDialog.show(); 
                    TextView message =(TextView) updateDialog.findViewById(R.id.message);//版本信息
                    TextView update_version =(TextView) updateDialog.findViewById(R.id.update_version);//版本信息
                    message.setMovementMethod(ScrollingMovementMethod.getInstance());
                    message.setText(Html.fromHtml(info.getInfo())); 
                    update_version.setText( "发现新版本"+info.getVersion()+",安装包大小"+new DecimalFormat("#.0").format((info.getSize()/(1024*1024)))+"M,"+"是否现在升级?");
                }
            } else if (UpdateFlags.localVersionCode > UpdateFlags.serverVersionCode) {  
                
                // Reached when the installed build has a higher version code than the server's.
                Toast.makeText(this, "服务器版本小于当前版本,无需更新", Toast.LENGTH_SHORT).show();
            } else {  
                 
                Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
            }

    
    } 
    
    //下载新版本的线程
    private void downloadApk(AppInfo info){
        DownloadTask dl = new DownloadTask(info);  
        // Runs on a plain thread; results come back only through mHandler messages.
        dl.start();  
    }
    //安装APK方法
    private void installApk(){
        File file = new File("/sdcard/MibabyDown/youjiaotong.apk");
        Log.e("OpenFile",file.getName());
        // A file whose package name or signatures differ from the installed app is deleted and
        // never passed to the installer.
        if (!isSignedLikeThisApp(file)) {
            file.delete();
            Toast.makeText(this, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // NEW_TASK opens the system installer in its own task.
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    //校验安装包的包名与签名是否与当前应用一致
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES is needed for signatures to be filled in; a null archive means the
            // file could not be parsed as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals requires the same number of signatures in the same order, each equal
            // by content.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Any package lookup failure counts as a mismatch.
            return false;
        }
    }
    

    
   
    
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so handleMessage runs on that thread's looper and may touch views.
     */
    private Handler mHandler = new Handler(){ 
        @Override  
        public void handleMessage(Message msg) { 
            switch (msg.what) { 
            case DOWN_UPDATE: 
                mProgress.setProgress(progress);//显示进度
                break; 
            case DOWN_OVER: 
                downloadDialog.dismiss();
                installApk(); //安装apk
                break; 
            case DOWN_ERROR:
                downloadDialog.dismiss();
                // The partial file is removed so a later installApk never sees it.
                new File("/sdcard/MibabyDown/youjiaotong.apk").delete();
                Toast.makeText(MeActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                break;
            default: 
                break; 
            } 
        };  
     }; 

     /**
      * 下载新版本
      * @param info
      */
    class DownloadTask extends Thread{  
        private AppInfo appInfo ;
        public DownloadTask(AppInfo appInfo) {
            this.appInfo = appInfo;
        }
        
      public void run() {  
          try {  
              URL url = new URL(appInfo.getDownload());   //下载地址
              HttpURLConnection conn = (HttpURLConnection) url.openConnection();
              conn.connect();
              // Total size from the response, used as the denominator for progress.
              int length = conn.getContentLength();
              InputStream is = conn.getInputStream();
              File file = new File("/sdcard/MibabyDown/");  //sdcard/MibabyDown/
              if (!file.exists()) { 
                  file.mkdir(); 
                  } 
              File apkFile = new File("/sdcard/MibabyDown/youjiaotong.apk");
              FileOutputStream fos = new FileOutputStream(apkFile); 
              int count = 0;
              byte[] buf = new byte[1024]; 
              do{   

                  // read returns -1 at the end of the stream; that value is still added to count
                  // and reported once before the loop breaks.
                  int numread = is.read(buf);
                  count += numread; 
                  // For example, 512000 of 1024000 bytes gives 0.5 times 100, so 50.
                  progress =(int)(((float)count/length) * 100);  
                  //更新进度   
                  mHandler.sendEmptyMessage(DOWN_UPDATE); 
                  // At the end of the stream, DOWN_OVER is queued after the last DOWN_UPDATE, so
                  // the bar updates before the dialog closes and installation starts.
                  if(numread <= 0){    
                      //下载完成 
                      mHandler.sendEmptyMessage(DOWN_OVER); 
                      break;
                      }
                  //写入文件  
                  fos.write(buf,0,numread); 
              }while(!interceptFlag);//循环结束标识
              //点击取消就停止下载 
              fos.close();
              is.close();  
              }catch(MalformedURLException e){
                  e.printStackTrace(); 
                  // Both failure types close the dialog and delete the file through DOWN_ERROR.
                  mHandler.sendEmptyMessage(DOWN_ERROR);
                  } catch(IOException e){   
                      e.printStackTrace();  
                      mHandler.sendEmptyMessage(DOWN_ERROR);
                      } 
          }  
    };
    
    
    
    /**
     * 检查更新任务
     */
    class GetAppInfoTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String array passed to executeOnExecutor, so the cast holds.
            return fetchAppInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Result) result);
        }

        protected Result fetchAppInfo(String ... params) {
            Result ret = null;
            try {
                // Network or parsing errors are published as progress so the spinner closes on the
                // main thread, and null is then returned.
                ret =  ApiClient.updateApp(getApp());
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(e);
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Object ... progress) {
            // Only an Exception payload closes the spinner.
            if(progress != null && progress.length > 0 ){
                if(progress[0] instanceof Exception && progressdialog!=null){
                    progressdialog.dismiss();
                }
            }
        }

        protected void handleResult(Result ret) {
            try {
                if(progressdialog!=null){
                    progressdialog.dismiss();
                }
                // Code "10000" is the only one acted on; other codes and a null result end quietly
                // once the spinner closes.
                if (ret != null && ret.getCode().equals("10000")) {
                    
                    Log.i("meactivity--", ret.toString());
                    
                    // entity must be a JSONObject; a failed cast or parse lands in the catch
                    // below.
                    AppInfo appInfo = AppInfo.parse((JSONObject) ret.entity) ;
                    appInfo.getDownload();
                    checkVersion(appInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(progressdialog!=null){
                    progressdialog.dismiss();
                }
            } 
        }
    }
    
    private void initAvatar(){
        // Requires a non-null portrait; the avatar URL loads into userImg with the app-wide
        // default options.
        gender=getApp().getCurrentUser().getGender();
        imageLoader.displayImage(getApp().getCurrentUser().getPortrait().getUrl(), userImg,GroupApplication.defaultUserOptions);
    }



}
