/*
 * Adds one sensitive word. completeClick does nothing when ClickUtils.isFastDoubleClick(1000)
 * returns true; otherwise it trims the text, shows a toast when the text is empty, or starts
 * AddSensitiveTask. The task sends the word through ApiClient.addSensitives. On the UI thread,
 * code "21000" closes the screen with RESULT_OK, "22006" opens a dialog saying the word already
 * exists, any other code shows the server message, and a null result shows the network error.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.elneto.bureau.utils.ClickUtils;

public class AddSensitiveAcitivty extends BaseActivity {

    private EditText mEditText;
    /**
     * Written on the UI thread before the task starts, and read by the background request instead
     * of the task params.
     */
    private String sensitiveWord;

    AddSensitiveTask mAddSensitiveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sensitive_acitivty);

        mEditText = (EditText) findViewById(R.id.editView);
    }

    public void completeClick(View v) {
        if(!ClickUtils.isFastDoubleClick(1000)){
            sensitiveWord  = mEditText.getText().toString().trim();
            if(TextUtils.isEmpty(sensitiveWord)){
                Toast.makeText(this, "请输入敏感词", Toast.LENGTH_SHORT).show();
            }else{
                mAddSensitiveTask = new AddSensitiveTask();
                // Plain execute() uses AsyncTask's default executor, unlike the thread-pool
                // executor used by the other screens.
                mAddSensitiveTask.execute(new String[0]);
            }
        }
    }

    public void back(View view) {
        finish();
    }

    private class AddSensitiveTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestAddSensitive((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleAddSensitiveResult((Result) o);
        }

        protected Result requestAddSensitive(String... params) {
            Result result = null;
            try {
                result = ApiClient.addSensitives(getApp(),sensitiveWord);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Unlike the district and school screens, this handler does not require result.entity to
         * be non-null before it reads the code.
         */
        protected void handleAddSensitiveResult(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.getCode().equals("21000")) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }else if(result.getCode().equals("22006")){
                    new AlertDialog.Builder(AddSensitiveAcitivty.this)
                            .setMessage("此敏感词已经存在,请重新编辑词汇")
                            .setPositiveButton("确定",null)
                            .show();
                }else {
                    Toast.makeText(AddSensitiveAcitivty.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddSensitiveAcitivty.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
