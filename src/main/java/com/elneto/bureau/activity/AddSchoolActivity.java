/*
 * A form for creating a school, or editing one when the "mSchoolId" extra is present; the four
 * "mSchool…" extras pre-fill the name, account, phone and address fields. saveClick trims all four
 * fields, stops at the first empty one with a toast, and otherwise starts AddSchoolTask. The task
 * shows a non-cancellable progress dialog, sends the id and the four values through
 * ApiClient.addSchool, and on code "60006" closes with RESULT_OK. In edit mode the result intent
 * carries the saved values back under the same extra keys.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * 创建学校
 */
public class AddSchoolActivity extends BaseActivity {
    EditText etSchoolName;
    EditText etSchoolAddress;
    EditText etSchoolPhone;
    EditText etSchoolAccount;
    ProgressDialog progressDialog;
    String mUserNo;
    /**
     * These hold the intent values at first, are overwritten by saveClick, and are then read on
     * the background thread by the request.
     */
    String mSchoolName;
    String mSchoolAddress;
    String mSchoolPhone;
    String mSchoolAccount;

    /**
     * Empty or null means create mode; it is passed to addSchool unchanged either way.
     */
    String schoolId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_school);
        etSchoolName = (EditText) findViewById(R.id.etSchoolName);
        etSchoolAddress = (EditText) findViewById(R.id.etSchoolAddress);
        etSchoolPhone = (EditText) findViewById(R.id.etSchoolPhone);
        etSchoolAccount = (EditText) findViewById(R.id.etSchoolAccount);
        mSchoolName = getIntent().getStringExtra("mSchoolName");
        mSchoolAccount = getIntent().getStringExtra("mSchoolAccount");
        mSchoolPhone = getIntent().getStringExtra("mSchoolPhone");
        mSchoolAddress = getIntent().getStringExtra("mSchoolAddress");
        schoolId = getIntent().getStringExtra("mSchoolId");
        // Only non-empty extras are copied into the fields, so create mode starts with every field
        // blank.
        if (!TextUtils.isEmpty(mSchoolName)) {
            etSchoolName.setText(mSchoolName);
        }
        if (!TextUtils.isEmpty(mSchoolAccount)) {
            etSchoolAccount.setText(mSchoolAccount);
        }
        if (!TextUtils.isEmpty(mSchoolPhone)) {
            etSchoolPhone.setText(mSchoolPhone);
        }
        if (!TextUtils.isEmpty(mSchoolAddress)) {
            etSchoolAddress.setText(mSchoolAddress);
        }
    }

    /**
     * Checks run in the order name, account, phone, address; for example, name "A" with an empty
     * account shows only the account message and sends nothing.
     */
    public void saveClick(View view) {
        mSchoolName = etSchoolName.getText().toString().trim();
        mSchoolAccount = etSchoolAccount.getText().toString().trim();
        mSchoolPhone = etSchoolPhone.getText().toString().trim();
        mSchoolAddress = etSchoolAddress.getText().toString().trim();
        if (TextUtils.isEmpty(mSchoolName)) {
            Toast.makeText(AddSchoolActivity.this, "学校名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mSchoolAccount)) {
            Toast.makeText(AddSchoolActivity.this, "学校账号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mSchoolPhone)) {
            Toast.makeText(AddSchoolActivity.this, "学校电话不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mSchoolAddress)) {
            Toast.makeText(AddSchoolActivity.this, "学校地址不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        AddSchoolTask addSchoolTask = new AddSchoolTask();
        // Started with no params, because the request reads the activity's fields instead.
        addSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void back(View view) {
        finish();
    }

    /**
     * 创建学校
     */
    private class AddSchoolTask extends AsyncTask<Integer, Void, Result> {
        /**
         * The dialog cannot be cancelled, so the form stays blocked until handleAddSchoolResult
         * dismisses it, which happens on every path.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddSchoolActivity.this);
            progressDialog.setMessage("保存中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return requestAddSchool(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleAddSchoolResult(result);
        }

        /**
         * Any exception becomes null, which is shown as the network error.
         */
        protected Result requestAddSchool(Integer... params) {
            Result result = null;
            try {
                result = ApiClient.addSchool(getApp(), schoolId, mSchoolName, mSchoolAddress, mSchoolPhone, mSchoolAccount);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * A non-null result with a null entity or a code other than "60006" shows the server
         * message and keeps the form open.
         */
        protected void handleAddSchoolResult(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.entity != null && result.getCode().equals("60006")) {
                    Toast.makeText(AddSchoolActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    // Create mode returns a bare RESULT_OK; edit mode sends back the four saved
                    // values under the keys this screen reads, so the caller can update its
                    // display without reloading.
                    if (TextUtils.isEmpty(schoolId)) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("mSchoolName", mSchoolName);
                        i.putExtra("mSchoolAccount", mSchoolAccount);
                        i.putExtra("mSchoolAddress", mSchoolAddress);
                        i.putExtra("mSchoolPhone", mSchoolPhone);
                        setResult(Activity.RESULT_OK, i);
                    }
                    finish();
                } else {
                    Toast.makeText(AddSchoolActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddSchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
            // Runs after finish() as well, so the dialog is dismissed on success, on failure and
            // on a network error.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

}
