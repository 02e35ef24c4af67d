/*
 * Collects and posts a reply to the mail whose id comes in the launching intent. While the user
 * types, afterTextChanged shows a character counter and the publish button; publishing snapshots
 * the text into content and runs FeedBackTask on the thread pool behind a progress dialog. Code
 * "14001" sets RESULT_OK and finishes, which makes MailDetailActivity reload; other codes show the
 * server's message, and a null result shows a publish error.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.FeedBack;

public class MailReplyActivity extends BaseActivity implements TextWatcher{
	private String mailId;
	private EditText etContent;
	private TextView text_counter_content;
	private TextView publishButton;
	private String content;

	FeedBackTask feedBackTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_reply);
		
		mailId = getIntent().getStringExtra("mailId");
		
		etContent = (EditText) findViewById(R.id.etContent);
		text_counter_content = (TextView) findViewById(R.id.text_counter_content);
		publishButton = (TextView) findViewById(R.id.publishButton);
		publishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is copied on the UI thread because doInBackground reads content instead
				// of touching the EditText from a background thread.
				content = etContent.getText().toString();
				feedBackTask = new FeedBackTask();
				// The empty array only satisfies the varargs signature; doInBackground ignores its
				// parameters.
				feedBackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FeedBack[0]);
			}
		});
		
		etContent.addTextChangedListener(this);
	}
	
	public void back(View v) {
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { 
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For example, typing "hello" shows "5/1000" and reveals the button; clearing the field
		// hides the button so empty text cannot be sent. The 1000 is only displayed here; no limit
		// is checked.
		if (etContent.getText().toString().length() > 0) {
			text_counter_content.setVisibility(View.VISIBLE);
			text_counter_content.setText(etContent.getText().toString()
					.length() + "/1000");	
			publishButton.setVisibility(View.VISIBLE);
		} else {
			text_counter_content.setVisibility(View.INVISIBLE);
			publishButton.setVisibility(View.GONE);
		}
	}

	private class FeedBackTask extends AsyncTask<FeedBack, Exception, Result> {
		ProgressDialog progressDialog;
		public FeedBackTask() {
			progressDialog = new ProgressDialog(MailReplyActivity.this);
		}
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(MailReplyActivity.this.getString(R.string.isRunning));
			progressDialog.show();
		}
		
		@Override
		protected Result doInBackground(FeedBack... params) {
			try {
				return ApiClient.sendMailReply(getApp(), mailId, content);
			} catch (Exception e) {
				// onProgressUpdate is not overridden, so the exception is not shown; the null
				// returned next produces the publish-error toast.
				publishProgress(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Result res) {
			handleResult(res);
		}

		protected void handleResult(Result res) {
			if (res != null) {
				if (res.getCode().equals("14001")) {							
					Toast.makeText(MailReplyActivity.this, "回复成功",
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(MailReplyActivity.this, res.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MailReplyActivity.this, R.string.publish_grow_error,
						Toast.LENGTH_SHORT).show();
			}
			
			// Runs after every branch, including after finish() on success, so the dialog never
			// outlives the request.
			progressDialog.dismiss();
		}
	}
}
