/*
 * Collects a new password for the phone and verification code passed in the intent, submits it,
 * and on success logs in with it. Both fields have an eye button that switches between masked and
 * plain text. The finish button is enabled only while both fields are non-empty. A click checks
 * that the trimmed passwords match PWD_PATTERN and each other, then PostPwdTask calls
 * ApiClient.resetPwd. On result code "10020", toMain logs in through the application with the new
 * password, opens Main and then starts the IM login. Two dialogs are kept apart: dialog covers the
 * reset request and progressDialog covers the login.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;

/**
 * 输入密码
 */
public class MiResetpwd4 extends BaseActivity implements View.OnClickListener {
    private EditText reset_pwd, reset_pwd_ok;
    private TextView reset_pwd_phone;
    private Button finish_btn;
    private ImageView look_img1, look_img2;
    private String phoneNo;
    private String verifyCode;
    private String pwd1, pwd2;
    /**
     * True while the first field shows plain text; lookPwd2 tracks the confirm field in the same
     * way.
     */
    private boolean lookPwd = false;
    private boolean lookPwd2 = false;
    private ProgressDialog progressDialog;
    private ProgressDialog dialog;
    /**
     * Kept so the finish button can ignore taps while a reset request is pending or running.
     */
    PostPwdTask postPwdTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mi_resetpwd4);
        phoneNo = getIntent().getStringExtra("phone");
        verifyCode = getIntent().getStringExtra("verifyCode");
        reset_pwd = (EditText) findViewById(R.id.reset_pwd);
        reset_pwd_ok = (EditText) findViewById(R.id.reset_pwd_ok);
        reset_pwd_phone = (TextView) findViewById(R.id.reset_pwd_phone);
        reset_pwd_phone.setText(phoneNo);
        look_img1 = (ImageView) findViewById(R.id.look_img1);
        look_img1.setOnClickListener(this);
        look_img2 = (ImageView) findViewById(R.id.look_img2);
        look_img2.setOnClickListener(this);
        finish_btn = (Button) findViewById(R.id.reset_finish_btn);
        finish_btn.setOnClickListener(this);

        // A single watcher serves both fields, and it re-reads both lengths whichever field
        // changed.
        MyTextWatcher myTextWatcher = new MyTextWatcher();

        reset_pwd.addTextChangedListener(myTextWatcher);
        reset_pwd_ok.addTextChangedListener(myTextWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.look_img1:
                // Each tap flips the state: masked becomes plain with the show icon, and plain
                // becomes masked with the hide icon.
                if (lookPwd) {
                    look_img1.setImageResource(R.drawable.hide_pwd_btn);
                    reset_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    lookPwd = false;
                } else {
                    reset_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    look_img1.setImageResource(R.drawable.show_pwd_btn);
                    lookPwd = true;
                }
                break;
            case R.id.look_img2:
                if (lookPwd2) {
                    look_img2.setImageResource(R.drawable.hide_pwd_btn);
                    reset_pwd_ok.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    lookPwd2 = false;
                } else {
                    reset_pwd_ok.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    look_img2.setImageResource(R.drawable.show_pwd_btn);
                    lookPwd2 = true;
                }
                break;
            case R.id.reset_finish_btn:
                // An AsyncTask instance can run only once, so a new task is created only after the
                // previous one reaches FINISHED.
                if (postPwdTask != null && postPwdTask.getStatus() != AsyncTask.Status.FINISHED)
                    return;
                // Trimming happens before validation, so " abc123 " is checked as "abc123". A
                // field holding only spaces enables the button but fails validation here.
                pwd1 = reset_pwd.getText().toString().trim();
                pwd2 = reset_pwd_ok.getText().toString().trim();
                // Length failures also end up in this branch: "abc12" has 5 characters and gets
                // the letters-and-digits message.
                if (isValidPwd(pwd1) && isValidPwd(pwd2)) {
                    if (pwd1.equals(pwd2)) {
                        // pwd2 is sent, and equals pwd1 at this point. toMain later logs in with
                        // the same field.
                        postPwd(phoneNo, verifyCode, pwd2);
                    } else {
                        Toast.makeText(this, "两次密码不一致,请重新输入", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "密码只能包含字母和数字", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * The third argument carries the new password; the order phone, code, password matches
     * params[0..2] in resetPassword.
     */
    private void postPwd(String phone, String verifyCode, String verifyCode2) {
        dialog = new ProgressDialog(MiResetpwd4.this);
        dialog.setMessage("请稍后...");
        // Not cancelable, so back cannot dismiss it while the request runs; only the task closes
        // it.
        dialog.setCancelable(false);
        dialog.show();
        postPwdTask = new PostPwdTask();
        postPwdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, verifyCode, verifyCode2);
    }

    /**
     * Reads phoneNo and pwd2 from fields, so it relies on onClick having set pwd2 before the reset
     * succeeded.
     */
    private void toMain() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // 用新密码登录
        try {
            getApp().login(phoneNo, pwd2, new GroupApplication.LoginCompletedListener() {

                @Override
                public void onLoginSuccess(String newPhone) {
                    progressDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(MiResetpwd4.this, Main.class);
                    startActivity(intent);

                    // The IM login starts only after the app login succeeds and Main has been
                    // launched, using credentials read back from getApp().
                    getApp().loginYunWangIM(getApp().getUid(), getApp().getHxPwd(),
                            new GroupApplication.LoginYWIMListener() {

                        @Override
                        public void onLoginYWProgress(int progress, String info) {
                        }

                        @Override
                        public void onLoginYWFailed(final int errorCode, final String error) {
                            // The IM callbacks hop to the UI thread before touching the dialog or
                            // showing a Toast.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApp(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailed(String newPhone, final String error) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApp(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onLoginSuccess(final String result) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApp(), result, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });
                }

                @Override
                public void onLoginAppServerFailed(String newPhone, String errorcode, final String errorDescription) {
                    progressDialog.dismiss();
                    Toast.makeText(MiResetpwd4.this, errorDescription, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFirstLogin() {
                }

                // General failures show the generic net_warn text rather than the server's
                // description.
                @Override
                public void onFailed(String newPhone, String errorcode, String errorDescription) {
                    progressDialog.dismiss();
                    Toast.makeText(MiResetpwd4.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The whole string must be 6 to 18 ASCII letters or digits: "abc123" passes, "abc12" is too
     * short and "abc_123" fails on the underscore.
     */
    private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$";

    /**
     * The emptiness check handles null before matches, which tests the entire string against the
     * pattern.
     */
    private boolean isValidPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return false;
        } else {
            return pwd.matches(PWD_PATTERN);
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    public class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean isClick;
            // Example: "a" in the first field and "" in the confirm field give false, so the
            // button stays disabled until both have text.
            isClick = reset_pwd.getText().length() > 0 & reset_pwd_ok.getText().length() > 0 ? true : false;
            if (isClick) {
                finish_btn.setClickable(true);
                finish_btn.setEnabled(true);
            } else {
                finish_btn.setClickable(false);
                finish_btn.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    class PostPwdTask extends AsyncTask<String, Object, Result> {
        boolean netError;

        @Override
        protected Result doInBackground(String... params) {
            return resetPassword(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handlePwdResult(result);
        }

        /**
         * On an exception, publishProgress(e) sets netError through onProgressUpdate and the
         * result stays null. Progress and result are delivered to the UI thread in order, so
         * netError is already true when handlePwdResult runs.
         */
        protected Result resetPassword(String... params) {
            Result result = null;
            try {
                result = ApiClient.resetPwd(getApp(), params[0], params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
                if (dialog != null)
                    dialog.dismiss();
                publishProgress(e);
            }
            return result;
        }

        /**
         * The server message is toasted for any non-null result; only code "10020" also triggers
         * the login. A null result without netError shows nothing.
         */
        protected void handlePwdResult(Result result) {
            if (dialog != null)
                dialog.dismiss();
            if (!netError) {
                if (result != null) {
                    if (result.getCode().equals("10020")) {
                        toMain();
                    }
                    Toast.makeText(MiResetpwd4.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Runs on the UI thread after a failed request and marks netError so that handlePwdResult
         * skips its own messages.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0)
                if (values[0] instanceof Exception) {
                    if (dialog != null)
                        dialog.dismiss();
                    netError = true;
                    Toast.makeText(MiResetpwd4.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
        }
    }
}
