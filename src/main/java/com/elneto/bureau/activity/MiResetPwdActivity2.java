/*
 * Lets the user enter a phone number to reset a password, then checks it with the server and, if
 * the check allows it, asks the server to send a verification code. The Next button is enabled
 * only while the field holds exactly 11 characters. A click shows the shared progressDialog and
 * starts CheckPhoneTask. When that task's result code is "10002", it starts SendVerifyTask with
 * the same number. SendVerifyTask opens Register2 with the phone and a boolean flag extra when its
 * result code is "10000". Both tasks dismiss the same progressDialog field, so whichever dialog
 * toCheckPhone created last is the one closed.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;

/**
 * 检查手机号
 */
public class MiResetPwdActivity2 extends BaseActivity implements View.OnClickListener {
    private EditText phoneNo;
    private Button next;
    private String phone;
    private String phone1;
    /**
     * Created anew on each Next click and dismissed by whichever task finishes, so only the latest
     * dialog is reachable from here.
     */
    private ProgressDialog progressDialog;
    CheckPhoneTask checkPhoneTask;
    SendVerifyTask sendVerifyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_reset_pwd2);
        phoneNo = (EditText) findViewById(R.id.reset_phone_edit);
        next = (Button) findViewById(R.id.reset_next_btn);
        next.setOnClickListener(this);

        // The watcher is registered before the intent prefill below, so the prefill's setText also
        // runs this check.
        phoneNo.addTextChangedListener(new TextWatcher() {

            // Counts characters, not digits: "1380013800" (10) disables Next, "13800138000" (11)
            // enables it, and any 11 characters pass.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 只有输入 11 位手机号时才可点击下一步
                if (phoneNo.getText().length() == 11) {

                    next.setClickable(true);
                    next.setEnabled(true);
                } else {
                    next.setClickable(false);
                    next.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // An optional prefill from the caller; when it is exactly 11 characters, setText fires the
        // watcher and Next becomes enabled straight away.
        phone1 = getIntent().getStringExtra("phone1");
        if (phone1 != null) {
            phoneNo.setText(phone1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_next_btn:
                phone = phoneNo.getText().toString();
                toCheckPhone(phone);
                break;

            default:
                break;
        }
    }

    /**
     * The dialog is shown before the task starts, so the task's post-execute step always has one
     * to dismiss.
     */
    private void toCheckPhone(String phone) {
        progressDialog = new ProgressDialog(MiResetPwdActivity2.this);
        progressDialog.setMessage("请稍后...");
        progressDialog.show();
        checkPhoneTask = new CheckPhoneTask();
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it is
        // not queued behind other tasks.
        checkPhoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
    }

    /**
     * Cancels only the phone check; a send task that is already running is left to finish on its
     * own.
     */
    public void back(View view) {
        if (checkPhoneTask != null)
            checkPhoneTask.cancel(true);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routes the hardware back key through back() so a pending check is cancelled before
            // the default back handling runs.
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private class SendVerifyTask extends AsyncTask<String, Integer, Result> {
        private String targetPhone;

        @Override
        protected Result doInBackground(String... params) {
            return sendVerifyCode(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleSendResult(result);
        }

        /**
         * Stores the number in targetPhone so handleSendResult can pass it to Register2. Any
         * exception leaves the result null.
         */
        protected Result sendVerifyCode(String... params) {
            // 发送验证码
            targetPhone = params[0];
            Result result = null;
            try {
                result = ApiClient.resetPWDSendVerifyCode(getApp(), targetPhone);
            } catch (Exception e) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                e.printStackTrace();
            }
            return result;
        }

        /**
         * The server message is shown as a toast whether or not the code is "10000". A null
         * result, meaning the call threw, shows net_error instead.
         */
        protected void handleSendResult(Result result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result != null) {
                if (result.getCode().equals("10000")) {
                    // 跳转到注册2页面
                    Intent intent = new Intent(MiResetPwdActivity2.this, Register2.class);
                    intent.putExtra("phone", targetPhone);
                    intent.putExtra("MiResetPwdActivity2", true);
                    startActivity(intent);
                }
                Toast.makeText(MiResetPwdActivity2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MiResetPwdActivity2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class CheckPhoneTask extends AsyncTask<String, Object, Result> {
        boolean netError;
        private String checkedPhone;

        @Override
        protected Result doInBackground(String... params) {
            return validatePhone(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleCheckResult(result);
        }

        /**
         * Keeps the number in checkedPhone so the follow-up send uses exactly what was checked,
         * even if the field has since changed.
         */
        protected Result validatePhone(String... params) {
            Result result = null;
            try {
                checkedPhone = params[0];
                result = ApiClient.validatePhone(getApp(), checkedPhone);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    netError = true;
                    Toast.makeText(MiResetPwdActivity2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Only three codes are handled: "10002" chains to sending the code, while "10029" and
         * "10001" just show the server message. Any other code closes the dialog silently. The
         * dialog is dismissed before the send task starts, so the send runs with no dialog
         * showing.
         */
        protected void handleCheckResult(Result result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (!netError && result != null) {
                if (result.getCode().equals("10002")) {
                    // 调用发送验证码接口
                    sendVerifyTask = new SendVerifyTask();
                    // Sends to the value the check task was given.
                    sendVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkedPhone);
                } else if (result.getCode().equals("10029")) {
                    Toast.makeText(MiResetPwdActivity2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else if (result.getCode().equals("10001")) {
                    Toast.makeText(MiResetPwdActivity2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (!netError) {
                Toast.makeText(MiResetPwdActivity2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
