/*
 * Screen where the current user edits their display name. save trims the input and checks it
 * against NAME_PATTERN, uploadUserName skips names equal to the stored one, and UploadUserNameTask
 * sends the change in the background. The local user and saved data change only when the server
 * answers with the success code, after which the screen closes.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeNameActivity extends BaseActivity{

	/**
	 * The first character may be a CJK ideograph, letter, digit or underscore, and at least one
	 * more character follows without underscores. So 'ab' and '_a' pass, while 'a' and 'a_b' fail.
	 */
	private static final String NAME_PATTERN = "^[\u4e00-\u9fa5a-zA-Z0-9_][\u4e00-\u9fa5a-zA-Z0-9]+$";

	UploadUserNameTask mUploadUserNameTask;

    private EditText uname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);

		uname = (EditText)findViewById(R.id.user_info_dialog_name);
		uname.setText(getApp().getCurrentUser().getName());
	}

	public void save(View v){
		String nname = uname.getText().toString().trim();
		if (isValidName(nname)) {
			uploadUserName(nname);
		} else {
			Toast.makeText(this, "姓名最少两个字，只能包含文字，字母，数字", Toast.LENGTH_SHORT).show();
		}
	}

	public void uploadUserName(String nname) {
		// The comparison uses the trimmed input, so the same name with surrounding spaces is also
		// caught.
		if (nname.equals(getApp().getCurrentUser().getName())) {
			Toast.makeText(this, "更改姓名与原姓名相同", Toast.LENGTH_LONG).show();
		} else {
			mUploadUserNameTask=new UploadUserNameTask(this);
			// Runs on the shared thread pool rather than the serial executor.
			mUploadUserNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nname);
		}
	}

	private boolean isValidName(String nname) {
		if (TextUtils.isEmpty(nname)) {
			return false;
		}
		Pattern p = Pattern.compile(NAME_PATTERN);
		Matcher m = p.matcher(nname);
		return m.matches();
	}

	public void back(View v){
		finish();
	}



	class UploadUserNameTask extends AsyncTask<String, Object, Result>{
		Context context;

		/**
		 * Set on the UI thread when doInBackground publishes its exception. The progress message
		 * is posted before the result, so showResult sees the flag and skips the null result.
		 */
		boolean failed;

		String name;

		public UploadUserNameTask(Context context) {
			this.context=context;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(ChangeNameActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Result doInBackground(String... params) {
			try {
				name = params[0];
				return ApiClient.updateUserName(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			showResult(result);
		}

		protected void showResult(Result result) {
			if (!failed) {
				// Only the code 21004 counts as success; any other code shows the server's message
				// instead.
				if (result.getCode().equals("21004")) {
					// The stored name changes only once the server has accepted it.
					getApp().getCurrentUser().setName(name);
					getApp().saveSysData();
					Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show();
					uname.setText(getApp().getCurrentUser().getName());
					finish();
				} else {
					Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

}
