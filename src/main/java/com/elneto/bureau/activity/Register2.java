/*
 * Takes the SMS code for the phone passed in "phone" and checks it with the server before moving
 * on to MiResetpwd4. The resend button asks the server for a new code and, on success, starts a
 * 90-second countdown that keeps the button disabled. Next is enabled only at six characters, and
 * one validation runs at a time behind a non-cancelable progress dialog. onDestroy stops the timer
 * and the validation task.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 输入验证码: the SMS-code step of the password reset. A code the server accepts opens
 * MiResetpwd4 with the phone and the code.
 */
public class Register2 extends BaseActivity implements View.OnClickListener {
    private TextView tvPhone;
    private EditText etCode;
    private Button btResend;
    private Button btNext;
    private String phone;
    private ProgressDialog progressDialog;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds left in the resend countdown; set by setTimer and counted down on the UI thread.
     */
    private int time;
    /**
     * Kept so a second tap on next can be ignored while a check is still running, and so onDestroy
     * can cancel it.
     */
    ValidateCodeTask validateCodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        phone = getIntent().getStringExtra("phone");
        tvPhone = (TextView) findViewById(R.id.register2_phone);
        etCode = (EditText) findViewById(R.id.register2_code);
        btResend = (Button) findViewById(R.id.register2_resend);
        btNext = (Button) findViewById(R.id.register2_next);
        tvPhone.setText(phone);
        btResend.setOnClickListener(this);
        btNext.setOnClickListener(this);
        btNext.setEnabled(false);
        // One Timer serves every countdown; setTimer swaps only the TimerTask scheduled on it.
        timer = new Timer();
        // MiResetPwdActivity2 has just sent a code, so the resend waits out the countdown.
        if (getIntent().getBooleanExtra("MiResetPwdActivity2", false)) {
            setTimer();
        }

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入 6 位验证码后才可点击下一步
                btNext.setEnabled(etCode.getText().length() == 6);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register2_resend:
                new SendVerifyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
                break;
            case R.id.register2_next:
                // Ignores the tap while an earlier check has not finished, so only one request and
                // one dialog exist at a time.
                if (validateCodeTask != null && validateCodeTask.getStatus() != AsyncTask.Status.FINISHED)
                    return;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("请稍后...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                validateCodeTask = new ValidateCodeTask();
                validateCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone,
                        etCode.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    /**
     * Returns at once once onDestroy has cleared timer. A running countdown is cancelled first, so
     * a resend mid-count restarts at 90 rather than running two. Ticks fire on the Timer thread
     * and post their UI work to the main thread. The first tick fires at once showing "(90)", then
     * one per second down to "(1)"; the next tick finds time at 0, re-enables the button and
     * cancels the task, about 90 seconds after the start.
     */
    private void setTimer() {
        if (timer == null)
            return;
        if (timerTask != null)
            timerTask.cancel();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (time <= 0) {
                            btResend.setEnabled(true);
                            btResend.setText("获取验证码");
                            timerTask.cancel();
                        } else {
                            btResend.setEnabled(false);
                            btResend.setText("获取验证码(" + time + ")");
                        }
                        // The decrement runs inside the posted Runnable, so time is read and
                        // written on the UI thread only.
                        time--;
                    }
                });
            }
        };
        time = 90;
        timer.schedule(timerTask, 0, 1000);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling and clearing the timer makes a later setTimer return without scheduling.
        // Cancelling the check means AsyncTask calls onCancelled instead of onPostExecute.
        timer.cancel();
        timer = null;
        if (validateCodeTask != null)
            validateCodeTask.cancel(true);
        super.onDestroy();
    }

    private class SendVerifyTask extends AsyncTask<String, Object, Result> {

        @Override
        protected Result doInBackground(String... params) {
            try {
                // Any exception becomes a null result, which onPostExecute shows as the network
                // error toast.
                return ApiClient.sendVerifyCode(getApp(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result == null) {
                Toast.makeText(Register2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // On "10000" the countdown starts; for every non-null result the server's message is
            // shown.
            if (result.getCode().equals("10000")) {
                setTimer();
            }
            Toast.makeText(Register2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    class ValidateCodeTask extends AsyncTask<String, Object, Result> {
        private String code;

        @Override
        protected Result doInBackground(String... params) {
            // Kept on the task so onPostExecute can pass the exact code that was checked on to
            // MiResetpwd4.
            code = params[1];
            try {
                return ApiClient.validateCaptcha(getApp(), params[0], code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Dismissed before the outcome is handled, so the dialog also closes on failure.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(Register2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // "10000": the code is right; any other code (e.g. "10011" wrong code) stays here.
            if (result.getCode().equals("10000")) {
                Intent intent = new Intent(Register2.this, MiResetpwd4.class);
                intent.putExtra("phone", phone);
                intent.putExtra("verifyCode", code);
                startActivity(intent);
                finish();
            }
            Toast.makeText(Register2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
