/*
 * Validates the phone and password locally, then calls the application's login with a listener
 * whose callbacks drive the screen. A non-cancelable progress dialog is shown before the call and
 * dismissed in each of the four outcome callbacks. On success the screen opens Main, finishes
 * itself, then starts loginYunWangIM with the uid and password the application now holds,
 * reporting that result only through toasts posted to the UI thread. On a first login it opens
 * Register2 so the user resets the password, and the forgot link opens MiResetPwdActivity2
 * prefilled with the typed phone.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneNumber;
    private EditText password;
    private Button bt_login;
    private TextView login_forget;
    private LinearLayout ph;
    private LinearLayout pw;
    private ProgressDialog progressDialog;
    /**
     * Filled from the optional "newPhone" extra of the launching intent and used only to prefill
     * the phone field.
     */
    private String newPhone;

    /**
     * 6 to 18 ASCII letters or digits: "abc12" fails with five characters, "abc123" passes, and
     * any symbol is rejected.
     */
    private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$";
    /**
     * Exactly eleven digits, the first being 1: a "1" followed by ten digits passes, while ten or
     * twelve digits in total fail.
     */
    private static final String PHONE_PATTERN = "^[1]{1}[0-9]{10}$";
    private String phone;
    private String pwd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ph = (LinearLayout) this.findViewById(R.id.longin_userPhone);
        pw = (LinearLayout) this.findViewById(R.id.login_pwd);
        phoneNumber = (EditText) this.findViewById(R.id.mi_login_name);
        password = (EditText) this.findViewById(R.id.mi_login_pwd);

        login_forget = (TextView) findViewById(R.id.mi_longin_forget);
        login_forget.setOnClickListener(this);
        bt_login = (Button) this.findViewById(R.id.mi_login_bt_longin);
        bt_login.setOnClickListener(this);
        // Both checks are needed because getExtras() is null when the intent carries no extras,
        // and a missing key gives null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("newPhone") != null){
        	newPhone = getIntent().getExtras().getString("newPhone");
            phoneNumber.setText(newPhone);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves both clickable views, dispatched by view id; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.mi_longin_forget:
                toMiResetPwd();
                break;
            case R.id.mi_login_bt_longin:
                MiUserLogin();
                break;
            default:
                break;
        }
    }


    /**
     * The phone is checked before the password, so when both are wrong only the phone toast
     * appears and no request is sent.
     */
    private void MiUserLogin() {
        phone = phoneNumber.getText().toString();
        pwd = password.getText().toString();
        if(!isValidPhone(phone)){
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!isValidPwd(pwd)){
            Toast.makeText(this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Non-cancelable so the user cannot back out while the login is pending; every callback
        // below dismisses it first.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            // Exceptions thrown synchronously by login are only printed, and no toast is shown for
            // them.
            getApp().login(phone, pwd, new GroupApplication.LoginCompletedListener() {
                @Override
                public void onFailed(String newPhone, String errorcode, String errorDes) {
                    // Shows the generic network warning string; errorcode and errorDes are not
                    // shown to the user.
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoginSuccess(String newPhone) {
                    // Dismissed before finish() so no dialog stays attached to the closing
                    // activity's window.
                    progressDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, Main.class);
                    startActivity(intent);
                    finish();
                    // Runs after finish(), so the toasts use the application context, and each is
                    // posted through runOnUiThread to reach the main thread whatever thread calls
                    // back.
                    getApp().loginYunWangIM(getApp().getUid(), getApp().getHxPwd(), new GroupApplication.LoginYWIMListener(){

						@Override
						public void onLoginSuccess(final String loginUserName) {
							
							  runOnUiThread(new Runnable() {
			                       
			                        public void run() {
			                        	 Toast.makeText(getApp(), loginUserName, Toast.LENGTH_SHORT).show();
			                        }
			                   });
							
						}

						@Override
						public void onFailed(String arg0, final String reason) {
							 runOnUiThread(new Runnable() {
			                        public void run() {
			                        	 Toast.makeText(getApp(), reason, Toast.LENGTH_SHORT).show();
			                        }
			                   });
							 
						}

						@Override
						public void onLoginYWProgress(int progress, String string) {
						}

						@Override
						public void onLoginYWFailed( int i, final String s2) {
							  runOnUiThread(new Runnable() {
		                        public void run() {
		                        	 Toast.makeText(getApp(), s2, Toast.LENGTH_SHORT).show();
		                        }
		                   });
						}

						
                    	
                    });
                }

                @Override
                public void onLoginAppServerFailed(String newPhone, String errorcode, String reason) {
                    progressDialog.dismiss();
                    // A rejection from the app server shows the server's reason text directly.
                    Toast.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFirstLogin() {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, "您第一次登录，为了保证账号安全，请重置密码！",Toast.LENGTH_LONG).show();
                    // The phone is read from the field when the callback fires, not from the value
                    // validated earlier; request code 0 marks this launch.
                    Intent intent = new Intent(LoginActivity.this, Register2.class);
                    intent.putExtra("phone",phoneNumber.getText().toString());
                    startActivityForResult(intent,0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 验证密码是否合法
     */
    private boolean isValidPwd(String pwd) {

        // Empty input is rejected before the regex is tried.
        if (TextUtils.isEmpty(pwd)) {
            return false;
        } else {
            return pwd.matches(PWD_PATTERN);
        }
    }

    /**
     * 验证手机是否合法
     */
    private boolean isValidPhone(String phone) {

        if (TextUtils.isEmpty(phone)) {
            return false;
        } else{
            return phone.matches(PHONE_PATTERN);
        }
    }

    /**
     * 重置密码
     */
    private void toMiResetPwd() {
        String phone1=phoneNumber.getText().toString();
        Intent intent = new Intent();
        intent.setClass(this, MiResetPwdActivity2.class);
        // The phone is passed only when non-empty; otherwise the reset screen opens without the
        // extra.
        if (phone1 != null &&!"".equals(phone1)) {
            intent.putExtra("phone1", phone1);
        }
        startActivity(intent);
    }


}
