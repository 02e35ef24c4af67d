/*
 * Lets the signed-in user replace their password in two stages. onCreate reads the saved password
 * from the app's shared preferences and decodes it. A watcher on the old-password field compares
 * each edit with that value and makes the save button clickable only on an exact match. changePwd
 * checks that the new entry is 6 to 18 letters or digits and that both entries agree.
 * ModifyPwdTask then sends the new value off the main thread and finishes the activity with
 * RESULT_OK when the server answers with the success code.
 */
package com.elneto.bureau.activity;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.utils.CryptoUtils;

public class ChangePasswordActivity extends BaseActivity {
    private EditText etOldPassword;//输入的旧密码
    /**
     * Decoded copy of the saved password. When nothing is saved it stays empty, so clearing the
     * old-password field takes the match branch of the watcher.
     */
    private String pwd;//存储的获取的旧密码
    private EditText pwd1;
    private EditText pwd2;
    private TextView tvSavePwd;
    private ImageView ivIcon;
    private TextView tvIcon;
    /**
     * Whole-string match of 6 to 18 ASCII letters or digits: "abc123" passes, while "abc12" (five
     * characters) and "abc_123" fail.
     */
    private final static String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        SharedPreferences sp = getSharedPreferences(GroupApplication.PREFERENCE_NAME,MODE_PRIVATE);
        pwd = sp.getString("pwd","");
        // Only a non-empty saved value is decoded; a missing key yields "" from getString, which
        // is kept as is.
        if(pwd != null && !pwd.equals("")){
            pwd = CryptoUtils.decode(GroupApplication.CRYPTO_KEY,pwd);
        }
        etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        pwd1 = (EditText) findViewById(R.id.user_info_pwd1);
        pwd2 = (EditText) findViewById(R.id.user_info_pwd2);
        tvSavePwd = (TextView) findViewById(R.id.tvSavePwd);
        // Save starts unclickable; the watcher below is the only place that makes it clickable.
        tvSavePwd.setClickable(false);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        tvIcon = (TextView) findViewById(R.id.tvIcon);
        initView();
    }


    private void initView(){
        etOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void afterTextChanged(Editable editable) {
                    // Runs after every edit and compares the whole field with the decoded
                    // password, so the save button follows the match state live. A match shows the
                    // tick and enables save, an empty field hides both marks, and anything else
                    // shows the error mark and greys the button. The match test comes before the
                    // empty test.
                    if(etOldPassword.getText().toString().equals(pwd)){
                        ivIcon.setImageResource(R.drawable.icon_yes);
                        tvIcon.setText("");
                        ivIcon.setVisibility(View.VISIBLE);
                        tvIcon.setVisibility(View.VISIBLE);
                        tvSavePwd.setClickable(true);
                        tvSavePwd.setBackgroundResource(R.drawable.grass_button_normal);
                    }else if(etOldPassword.getText().toString().equals("")){
                        ivIcon.setVisibility(View.INVISIBLE);
                        tvIcon.setVisibility(View.INVISIBLE);
                        tvSavePwd.setClickable(false);
                        tvSavePwd.setBackgroundResource(R.drawable.grass_button_press);
                    }else{
                        ivIcon.setImageResource(R.drawable.icon_error);
                        tvIcon.setText("密码错误");
                        tvIcon.setVisibility(View.VISIBLE);
                        ivIcon.setVisibility(View.VISIBLE);
                        tvSavePwd.setClickable(false);
                        tvSavePwd.setBackgroundResource(R.color.color_grey_999999);
                    }

            }
        });
    }

    /**
     * 更改密码
     * @param view
     */
    public void changePwd(View view){
        String password1 = pwd1.getText().toString();
        String password2 = pwd2.getText().toString();
        // Checks the format first, then whether the two entries agree. Each failure gives its own
        // toast and nothing is sent.
        if(isValidPwd(password1)){
            if(password1.equals(password2)){
                        try {
                            // Sends the confirmed entry; password1 and password2 are equal at this
                            // point.
                            modifyPwd(password2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
            }else{
                Toast.makeText(this,"两次密码输入不一致,请重新输入",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,"请输入6-18位数字或字母组合",Toast.LENGTH_SHORT).show();
        }

    }

    ModifyPwdTask modifyPwd;
    public void modifyPwd(String pwd){
       modifyPwd = new ModifyPwdTask();
        // Uses the shared thread pool rather than the default serial executor, so this request
        // does not wait behind other AsyncTasks.
        modifyPwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pwd);
    }




    class ModifyPwdTask extends AsyncTask<String,Object,Result>{

        @Override
        protected Result doInBackground(String... params) {
            return updatePassword(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            handleResult(result);
        }

        /**
         * Set by onProgressUpdate when the request threw. AsyncTask delivers the published
         * progress on the main thread before onPostExecute, so handleResult sees the flag and
         * skips the result.
         */
        boolean cancelled;

        protected void handleResult(Result result) {
            if (!cancelled) {
                String code = result.getCode();

                // Only "21004" counts as success: the app data is saved, RESULT_OK goes back to
                // the caller and the screen closes. Any other code leaves the screen open for
                // another try.
                if(code.equals("21004")){
                    getApp().saveSysData();
                    Toast.makeText(ChangePasswordActivity.this,"密码修改成功!",Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }else {
                    Toast.makeText(ChangePasswordActivity.this,"修改失败,请重试!",Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    cancelled = true;
                    Toast.makeText(ChangePasswordActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }

        }
        /**
         * Returns null when the API call throws, after publishing the exception so the UI thread
         * can show the network error.
         */
        protected Result updatePassword(String... params) {
            Result result = null;
            try {
                result = ApiClient.updatePassword(getApp(),params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(e);
            }
            return result;
        }
    }

    public void back(View view){
        finish();
    }

    // 验证密码是否合法
    private boolean isValidPwd(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return value.matches(PWD_PATTERN);
    }


}
