/*
 * Creates a district under an area, or renames one, from a single name field; the "area",
 * "district" and "districtId" extras fill the screen, and a non-null districtId selects edit mode.
 * Saving trims the name, rejects a blank one and starts either CreateDistrictTask or
 * EditDistrictTask on the shared thread-pool executor. Each task calls ApiClient on a background
 * thread and handles the Result on the UI thread. Only the task's own success code closes the
 * screen with RESULT_OK; other codes show the server message, and a null result shows the network
 * error.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;

/**
 * 添加区域
 */
public class AddDistrictActivity extends BaseActivity {
    private TextView tvArea;
    private TextView  tvSave;
    private EditText etDistrict;
    private String  area;
    private String  district;
    /**
     * Null means create mode; any value is sent to editDistrict as the id of the district to
     * rename.
     */
    private String  districtId;

    private CreateDistrictTask createDistrictTask;
    private EditDistrictTask editDistrictTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_district);
        area = getIntent().getStringExtra("area");
        district = getIntent().getStringExtra("district");
        districtId = getIntent().getStringExtra("districtId");
        findViews();
        initView();
    }
    private void findViews() {
        tvArea = (TextView) findViewById(R.id.tvArea);
        tvSave = (TextView) findViewById(R.id.tvSave);
        etDistrict = (EditText) findViewById(R.id.etDistrict);

    }

    private void initView() {
        tvArea.setText(area);
        // The field is pre-filled only when a current name was passed, which is the edit case.
        if (district != null) {
            etDistrict.setText(district);
        }
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name that is empty after trimming is rejected; otherwise the trimmed text, not
                // the raw text, is sent.
                if (etDistrict.getText().toString().trim().equals("")) {
                    Toast.makeText(AddDistrictActivity.this, "请填写区域名称", Toast.LENGTH_SHORT).show();
                } else {
                    if (districtId == null) {
                        createDistrictTask = new CreateDistrictTask(etDistrict.getText().toString().trim());
                        // The empty String array becomes the task's params, which the request
                        // ignores; the name travels in the constructor instead.
                        createDistrictTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        editDistrictTask = new EditDistrictTask(districtId, etDistrict.getText().toString().trim());
                        editDistrictTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                }
            }
        });
    }

    public void back(View view) {
        finish();
    }



    //创建区域
    private class CreateDistrictTask extends AsyncTask {
        private String districtName;

        public CreateDistrictTask(String districtName) {
            this.districtName = districtName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCreateDistrict((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleCreateResult((Result) o);
        }

        /**
         * Any exception from the API call becomes null, which handleCreateResult reports as a
         * network error.
         */
        protected Result requestCreateDistrict(String... params) {
            Result result = null;
            try {
                result = ApiClient.addDistrict(getApp(), districtName);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Both the result and its entity must be non-null; then only code "21000" shows the
         * message, sets RESULT_OK and finishes, while any other code shows the message and leaves
         * the form open for another try.
         */
        protected void handleCreateResult(Result result) {
            super.onPostExecute(result);
            if (result != null && result.entity != null) {
                if (result.getCode().equals("21000")) {
                    Toast.makeText(AddDistrictActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(AddDistrictActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddDistrictActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //编辑区域
    private class EditDistrictTask extends AsyncTask {
        private String districtName;
        /**
         * Shadows the activity's districtId; the constructor receives the same value.
         */
        private String districtId;

        public EditDistrictTask(String districtId, String districtName) {
            this.districtId = districtId;
            this.districtName = districtName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestEditDistrict((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleEditResult((Result) o);
        }

        protected Result requestEditDistrict(String... params) {
            Result result = null;
            try {
                result = ApiClient.editDistrict(getApp(), districtId, districtName);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Like handleCreateResult, a null result or null entity shows net_error, and the message
         * is shown whether or not the code is "21004".
         */
        protected void handleEditResult(Result result) {
            super.onPostExecute(result);
            if (result != null && result.entity != null) {
                if (result.getCode().equals("21004")) {
                    Toast.makeText(AddDistrictActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(AddDistrictActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddDistrictActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
