/*
 * Moves the account to a new phone number by way of a verification code. The screen first shows
 * the masked current number, and the change button swaps it for the binding form. getCodeNum
 * checks the entered number, and GetCodeNumTask asks the server to send a code, starting a
 * 90-second countdown on the request button when the server accepts. binding sends a six-character
 * code through BindingPhoneTask; on success the app data is saved, logout is called with the
 * number typed earlier, and the activity closes. Every countdown shares the timer created in
 * onCreate, which onDestroy cancels.
 */
package com.elneto.bureau.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePhoneActivity extends BaseActivity {
  private  RelativeLayout rlChangePhone;
   private RelativeLayout bindingPhone;
   private Button changePhoneNum;
   private Button getCodeNum;
   private EditText etPhoneNum;
   private EditText code_num;
    private String phone;
    private String codeNum;
   private TextView phone_text;
    // 检验手机号码是否合法
    private final static String PHONE_PATTERN = "^[1]{1}[0-9]{10}$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        phone_text = (TextView) findViewById(R.id.phone_text);
        changePhoneNum = (Button) findViewById(R.id.changePhoneNum);
        etPhoneNum = (EditText) findViewById(R.id.etPhoneNum);
        code_num = (EditText) findViewById(R.id.code_num);
        rlChangePhone = (RelativeLayout) findViewById(R.id.rlChangePhone);
        bindingPhone = (RelativeLayout) findViewById(R.id.bindingPhone);
        getCodeNum = (Button) findViewById(R.id.getCodeNum);
        timer = new Timer();
        String phoneNumber = getCurrentUser().getId();
        // Masks the middle of the current user id, keeping characters 0 to 2 and 8 to 10, so
        // "13800001234" shows as "138*****234". The id must be at least 11 characters long for
        // these substrings.
        phone_text.setText("您已绑定手机号"+phoneNumber.substring(0,3)+"*****"+phoneNumber.substring(8,11)+"，该手机号可用于登陆，确认要更换么？");
        changePhoneNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlChangePhone.setVisibility(View.GONE);
                bindingPhone.setVisibility(View.VISIBLE);
            }
        });
    }

    public void back(View view){
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any running countdown, and the null timer makes a later setTimer call
        // return without scheduling.
        timer.cancel();
        timer = null;
        super.onDestroy();
    }

    /**
     * 获取验证码
     * @param view
     */
    public void getCodeNum(View view){
        // Kept in the activity field because the binding step later passes this same number to
        // logout.
        phone = etPhoneNum.getText().toString();
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            GetCodeNumTask getCodeNumTask = new GetCodeNumTask();
            getCodeNumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,phone);
        }

    }

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds left on the countdown. It is set to 90 when the countdown starts and then changed
     * only inside the runnable posted to the UI thread.
     */
    private int time;

    private void setTimer(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick shows the current value and then decrements it. Starting at 90
                        // the label reads 90, 89 and so on down to 1. On the next tick time is 0,
                        // so the button is enabled again and the task cancels itself, about 90
                        // seconds after the request.
                        if(time <= 0){
                            getCodeNum.setEnabled(true);
                            getCodeNum.setText("获取验证码");
                            timerTask.cancel();
                        }else{
                            getCodeNum.setEnabled(false);
                            getCodeNum.setText("获取验证码("+time+")");
                        }
                        time --;
                    }
                });
            }
        };
        // The timer is null once onDestroy has run, which can happen before this task's response
        // arrives.
        if (timer == null) {
            return;
        }
        time = 90;
        // The first tick fires at once and then every 1000 ms. Each tick moves to the UI thread
        // because a TimerTask runs on the timer's own thread.
        timer.schedule(timerTask,0,1000);
    }

    public void binding(View view){
        codeNum = code_num.getText().toString();
        // Only the length is checked here; the server decides whether the code is right, already
        // used or expired.
        if(codeNum.length()==6){
            BindingPhoneTask bindingPhoneTask = new BindingPhoneTask();
            bindingPhoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,codeNum);
        }else{
            Toast.makeText(this,"请输入正确的验证码",Toast.LENGTH_SHORT).show();
        }

    }



    public class GetCodeNumTask extends AsyncTask<String,Object,Result>{
        private String phone;
        @Override
        protected Result doInBackground(String... params) {
           return requestCode(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            handleResult(result);
        }
        protected Result requestCode(String... params) {
            Result result= null;
            phone = params[0];
            try {
                // Exceptions are only logged, so a failed request reaches handleResult as null and
                // shows the network-error toast.
                result = ApiClient.getCodeNum(getApp(), phone);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void handleResult(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                String code = result.getCode();
                // Only "10000" starts the countdown. "10001" and "10002" show their toasts, and
                // any other code shows nothing.
                if (code.equals("10000")) {
                   setTimer();
                }else if(code.equals("10001")){
                    Toast.makeText(ChangePhoneActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                }else if(code.equals("10002")){
                    Toast.makeText(ChangePhoneActivity.this,"手机号已被注册",Toast.LENGTH_SHORT).show();

                }
            }else{
                Toast.makeText(ChangePhoneActivity.this,getString(R.string.net_error),Toast.LENGTH_SHORT).show();
            }
        }
    }


    public class BindingPhoneTask extends AsyncTask<String,Object,Result>{
        private String code;
        @Override
        protected Result doInBackground(String... params) {
            return  bindPhone(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            handleResult(result);
        }
        protected Result bindPhone(String... params){
            Result result = null;
            code = params[0];
            try {
                result = ApiClient.bindingPhone(getApp(),code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        protected void handleResult(Result result){
            super.onPostExecute(result);
            if(result != null){
                String code = result.getCode();
                // The success branch passes the activity's phone field, set when the code was
                // requested, to logout. The local code variable here shadows the task's field.
                if(code.equals("10057")){
                    getApp().saveSysData();
                    Toast.makeText(ChangePhoneActivity.this,"成功绑定手机号",Toast.LENGTH_SHORT).show();
                    getApp().logout(phone);
                    finish();
                }else if(code.equals("10011")){
                    Toast.makeText(ChangePhoneActivity.this,"验证码错误",Toast.LENGTH_SHORT).show();
                }else if(code.equals("10013")){
                    Toast.makeText(ChangePhoneActivity.this,"验证码已使用过",Toast.LENGTH_SHORT).show();
                }else if(code.equals("10012")){
                    Toast.makeText(ChangePhoneActivity.this,"验证码超时，请重新获取",Toast.LENGTH_SHORT).show();
                }else if(code.equals("10056")){
                    Toast.makeText(ChangePhoneActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                }

            }else{
                Toast.makeText(ChangePhoneActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 验证手机号码是否合法
    private boolean isValidPhone(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return value.matches(PHONE_PATTERN);
    }
}
