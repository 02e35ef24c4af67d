/*
 * Shows one child's full enrolment record. The child id comes from the "child_id" intent extra, or
 * from the saved bundle after recreation. A background task fetches the record through ApiClient.
 * On the main thread, Gson maps the JSON entity to an EnrollChildBean, whose fields fill the text
 * views. The review type 1, 2 or 3 picks the label and colour of tvState, and the same id is
 * handed to HistoryLogActivity when the history link is tapped.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.EnrollChildBean;

import org.json.JSONObject;

/**
 * 查看入园报名详情页面
 */
public class EnrollHistoryDetailActivity extends BaseActivity {
    private static final String TAG = "EnrollHistoryDetailActi";
    /**
     * Key for both the detail request and the history screen; it is filled in onCreate before the
     * task starts.
     */
    private String childId = "";
    private TextView tvChildName;
    private TextView tvGenderAge;
    /**
     * 待审核，通过，驳回
     */
    private TextView tvState;
    private TextView tvEnrollDate;
    private TextView historyLog; //查看历史记录

    private TextView tvBirthday;
    private TextView tvIDNum;
    private TextView tvAddress;
    private TextView tvApplySchool;
    private TextView tvArea;
    private TextView tvCategory;
    private TextView tvRemark;

    private TextView tvFatherName;
    private TextView tvFatherPhone;
    private TextView tvFatherWork;
    private TextView tvMatherName;
    private TextView tvMatherWork;
    private TextView tvMathePhone;
    private TextView tvHomeAddress;
    private TextView tvHouseNum;
    private TextView reviewedReason;


    /**
     * Holds the parsed record from a successful load; it stays null if the request fails or
     * returns any other code.
     */
    private EnrollChildBean mEnrollChildBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_history_detail);

        // After recreation, the id is read back from the bundle written in onSaveInstanceState,
        // with an empty string as default. On first launch it is the intent extra, which is null
        // if the caller did not set it.
        if (savedInstanceState != null) {
            childId = savedInstanceState.getString("child_id", "");
        } else {
            Intent intent = getIntent();
            childId = intent.getStringExtra("child_id");
        }

        // The views are looked up before the task starts because onPostExecute writes to them
        // directly.
        tvChildName = (TextView) findViewById(R.id.tvChildName);
        tvGenderAge = (TextView) findViewById(R.id.tvGenderAge);
        tvState = (TextView) findViewById(R.id.tvState);
        tvEnrollDate = (TextView) findViewById(R.id.tvEnrollDate);
        historyLog = (TextView) findViewById(R.id.historyLog);

        tvBirthday = (TextView) findViewById(R.id.tvBirthday);
        tvIDNum = (TextView) findViewById(R.id.tvIDNum);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvApplySchool = (TextView) findViewById(R.id.tvApplySchool);
        tvArea = (TextView) findViewById(R.id.tvArea);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvRemark = (TextView) findViewById(R.id.tvRemark);


        tvFatherName = (TextView) findViewById(R.id.tvFatherName);
        tvFatherPhone = (TextView) findViewById(R.id.tvFatherPhone);
        tvFatherWork = (TextView) findViewById(R.id.tvFatherWork);
        tvMatherName = (TextView) findViewById(R.id.tvMatherName);
        tvMatherWork = (TextView) findViewById(R.id.tvMatherWork);
        tvMathePhone = (TextView) findViewById(R.id.tvMathePhone);
        tvHomeAddress = (TextView) findViewById(R.id.tvHomeAddress);
        tvHouseNum = (TextView) findViewById(R.id.tvHouseNum);
        reviewedReason = (TextView) findViewById(R.id.reviewedReason);

        // One fetch per onCreate; the serial executor runs it after any earlier task queued on
        // that same executor.
        GetChildInfoTask task = new GetChildInfoTask();
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back, so a recreated screen reloads the same
        // child.
        outState.putString("child_id", childId);
    }

    /**
     * 点击查看历史记录进入历史记录界面
     *
     * @param view
     */
    public void historyLogClick(View view) {
        Intent intent = new Intent(this, HistoryLogActivity.class);
        intent.putExtra("child_id", childId);
        startActivity(intent);
    }

    /**
     * Takes a View, matching the android:onClick handler signature; it simply closes this screen.
     */
    public void back(View view) {
        this.finish();
    }

    /**
     * Runs the detail request off the main thread and applies the outcome on it; it takes no
     * params and reads childId from the enclosing activity.
     */
    public class GetChildInfoTask extends AsyncTask<String, Void, Result> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                // Any exception is printed and turned into a null result, which onPostExecute then
                // reports with a short message.
                result = ApiClient.getEnrolDetail(getApp(), childId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                // Only the code "20004" is treated as success. The entity is then cast to a
                // JSONObject and turned back into text so Gson can bind it to EnrollChildBean by
                // field name.
                if (result.getCode().equals("20004")) {
                    JSONObject jsonObject = (JSONObject) result.entity;
                    Gson gson = new Gson();
                    mEnrollChildBean = gson.fromJson(jsonObject.toString(), EnrollChildBean.class);
                    tvChildName.setText(mEnrollChildBean.getChild_name());
                    // Example: gender "女" and age 5 are shown as "女 / 5岁".
                    tvGenderAge.setText(mEnrollChildBean.getGender() + " / " + mEnrollChildBean.getAge() + "岁");
                    tvEnrollDate.setText(mEnrollChildBean.getApply_time() + " 申请");
                    tvBirthday.setText(mEnrollChildBean.getBirthday());
                    tvIDNum.setText(mEnrollChildBean.getCard_no());
                    tvAddress.setText(mEnrollChildBean.getAddress());
                    tvApplySchool.setText(mEnrollChildBean.getSchool_name());
                    tvArea.setText(mEnrollChildBean.getSchool_area());
                    tvCategory.setText(mEnrollChildBean.getHome_type());
                    tvRemark.setText(mEnrollChildBean.getRemarks());

                    tvFatherName.setText(mEnrollChildBean.getFather_name());
                    tvFatherPhone.setText(mEnrollChildBean.getFather_phone());
                    tvFatherWork.setText(mEnrollChildBean.getFather_place());
                    tvMatherName.setText(mEnrollChildBean.getMother_name());
                    tvMatherWork.setText(mEnrollChildBean.getMother_place());
                    tvMathePhone.setText(mEnrollChildBean.getMother_phone());
                    tvHomeAddress.setText(mEnrollChildBean.getHome_address());
                    tvHouseNum.setText(mEnrollChildBean.getHome_no());
                    // The rejection reason is set whatever the state, so it is also filled in for
                    // pending or passed records.
                    reviewedReason.setText(mEnrollChildBean.getReviewed_reason());

                    // Types 1, 2 and 3 map to pending, passed and rejected; any other value leaves
                    // tvState as the layout set it.
                    switch (mEnrollChildBean.getType()) {
                        case 1:
                            tvState.setText("待审核");
                            tvState.setTextColor(Color.parseColor("#999999"));
                            break;
                        case 2:
                            tvState.setText("通过");
                            tvState.setTextColor(getResources().getColor(R.color.grass_green));
                            break;
                        case 3:
                            tvState.setText("驳回");
                            tvState.setTextColor(getResources().getColor(R.color.red));
                            break;
                    }
                } else {
                    // A non-success code shows the server message. A null result shows a load error.
                    Toast.makeText(EnrollHistoryDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EnrollHistoryDetailActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
