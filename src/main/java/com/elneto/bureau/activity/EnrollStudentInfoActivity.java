/*
 * Shows the recruitment details of one school, whose id arrives as the "schoolId" intent extra.
 * onCreate binds the views, sets up a history list whose adapter shares the activity's own list,
 * and starts a background request. The reply is parsed with Gson into mEnrollDetailBean and
 * written into the views and the list on the UI thread. The edit button passes the loaded fields
 * to AddSchoolActivity, and a RESULT_OK reply updates both the views and the bean and sets
 * dateChange. On leaving, through back() or the hardware back key, an edited school's id and name
 * are returned to the caller.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.EnrollDetailBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EnrollStudentInfoActivity extends BaseActivity {
    public static final String M_SCHOOL_ADDRESS = "mSchoolAddress";
    private ListView lvAdmission;
    /**
     * Shared with AdmissionAdapter by reference, so items added here show in the list once
     * notifyDataSetChanged is called.
     */
    private List<EnrollDetailBean.HistoryBean> list = new ArrayList<>();
    private AdmissionAdapter mAdapter;
    private TextView tvSchoolName;
    private TextView tvSchoolPhone;
    private TextView tvSchoolAddress;
    private TextView tvState;
    private TextView tvEnrollTime;
    private TextView tvCountDown;
    private TextView tvAllready;
    private TextView tvRecruitNum;
    private TextView edit;
    private TextView tvEmpty;
    private RelativeLayout rlEnroll;
    /**
     * Replaced in onCreate by the intent extra, which is null if the caller did not supply
     * "schoolId".
     */
    private String schoolId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_info_actiivity);
        schoolId = getIntent().getStringExtra("schoolId");
        tvSchoolName = findViewById(R.id.tvSchoolName);
        lvAdmission = findViewById(R.id.lvAdmission);

        tvSchoolPhone = findViewById(R.id.tvSchoolPhone);
        edit = findViewById(R.id.edit);
        tvSchoolAddress = findViewById(R.id.tvSchoolAddress);
        tvState = findViewById(R.id.tvState);
        tvEnrollTime = findViewById(R.id.tvEnrollTime);
        tvCountDown = findViewById(R.id.tvCountDown);
        tvAllready = findViewById(R.id.tvAllready);
        tvRecruitNum = findViewById(R.id.tvRecruitNum);
        tvEmpty = findViewById(R.id.tvEmpty);
        rlEnroll = findViewById(R.id.rlEnroll);
        // tvEmpty stays visible while list is empty, which covers the time before the request
        // finishes and any failed load.
        lvAdmission.setEmptyView(tvEmpty);
        mAdapter = new AdmissionAdapter(this, list);
        lvAdmission.setAdapter(mAdapter);
        lvAdmission.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(EnrollStudentInfoActivity.this, EnrollHistoryActivity.class);
                // position indexes the same list the adapter reads, so the clicked row and the
                // extras always match.
                mIntent.putExtra("recruit_id", list.get(position).getRecruit_id());
                mIntent.putExtra("recruit_date", list.get(position).getDate());
                startActivity(mIntent);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Details are not loaded yet (or loading failed); nothing to edit
                if (mEnrollDetailBean == null) {
                    return;
                }
                Intent mIntent = new Intent(EnrollStudentInfoActivity.this, AddSchoolActivity.class);
                mIntent.putExtra("mSchoolId", mEnrollDetailBean.getSchool_id());
                mIntent.putExtra("mSchoolName", mEnrollDetailBean.getSchool_name());
                mIntent.putExtra("mSchoolAccount", mEnrollDetailBean.getUser_no());
                mIntent.putExtra("mSchoolPhone", mEnrollDetailBean.getPhone());
                mIntent.putExtra(M_SCHOOL_ADDRESS, mEnrollDetailBean.getSchool_address());
                // The reply is handled in onActivityResult, which checks only the result code.
                startActivityForResult(mIntent, 1874);
            }
        });
        // The Integer[] argument matters: doInBackground casts its parameter array to Integer[],
        // and a plain execute() with no arguments would pass an Object[] and fail that cast.
        new GetDateTask(schoolId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
    }

    /**
     * Row adapter over the history entries. Each row shows only the entry's date.
     */
    private class AdmissionAdapter extends BaseAdapter {


        private Context mContext;
        private List<EnrollDetailBean.HistoryBean> list;

        public AdmissionAdapter(Context mContext, List<EnrollDetailBean.HistoryBean> list) {
            this.mContext = mContext;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id. The click handler uses position, not id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EnrollDetailBean.HistoryBean mEnrollDetailBean = list.get(position);
            Holder vh;
            // A recycled row already holds its Holder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                vh = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.lvadmission_item, null);
                vh.historyText = (TextView) convertView.findViewById(R.id.history);
                convertView.setTag(vh);
            } else {
                vh = (Holder) convertView.getTag();
            }
            vh.historyText.setText(mEnrollDetailBean.getDate());
            return convertView;
        }

        class Holder {
            TextView historyText;

        }

    }

    /**
     * Raw AsyncTask. The school id is fetched off the UI thread, and the Result is bound on it.
     */
    private class GetDateTask extends AsyncTask {
        private String schoolId;

        public GetDateTask(String schoolId) {
            this.schoolId = schoolId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Integer[] params = (Integer[]) objects;
            return requestDetail(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            bindDetail((Result) result);
        }

        /**
         * Every exception from the API call is printed and turned into a null result, which
         * bindDetail reports as a network error.
         */
        protected Result requestDetail(Integer... params) {
            Result result = null;
            try {
                result = ApiClient.recruitDetail(getApp(), schoolId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Called from onPostExecute, so it runs on the UI thread and may touch the views.
         */
        protected void bindDetail(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                // Only result code "20004" leads to parsing. Any other code shows the server's
                // message in a toast and leaves the views and list unchanged.
                if (result.getCode().equals("20004")) {
                    JSONObject obj = (JSONObject) result.entity;
                    Gson gson = new Gson();
                    // Until this assignment the edit button does nothing, so the editing flow and
                    // onActivityResult only ever see a loaded bean.
                    mEnrollDetailBean = gson.fromJson(obj.toString(), EnrollDetailBean.class);
                    tvSchoolName.setText(mEnrollDetailBean.getSchool_name());
                    tvSchoolAddress.setText(mEnrollDetailBean.getSchool_address());
                    tvSchoolPhone.setText(mEnrollDetailBean.getPhone());
                    // Status 0 hides rlEnroll, and 1 and 2 show it. Any other value leaves the
                    // state text and rlEnroll as the layout set them.
                    switch (mEnrollDetailBean.getRecruit_status()) {
                        case 0:
                            tvState.setText("未开始");
                            rlEnroll.setVisibility(View.GONE);
                            break;
                        case 1:
                            tvState.setText("报名进行中");
                            rlEnroll.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            rlEnroll.setVisibility(View.VISIBLE);
                            tvState.setText("已结束");
                            break;
                    }
                    // The day count is shown with a suffix. For example, a countdown of 5 is shown
                    // as "5" followed by the suffix.
                    tvCountDown.setText(mEnrollDetailBean.getCountDown() + "天");
                    tvAllready.setText(mEnrollDetailBean.getAllready_num() + "");
                    tvRecruitNum.setText(mEnrollDetailBean.getRecruit_number() + "");
                    tvEnrollTime.setText(mEnrollDetailBean.getStart_date() + " 一 " + mEnrollDetailBean.getEnd_date());
                    // Appended, not replaced, so each successful load adds its history entries
                    // after those already in the list.
                    list.addAll(mEnrollDetailBean.getHistory());
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(EnrollStudentInfoActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EnrollStudentInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Null until the first successful load. After that it is the single copy that edits update and
     * back() reads.
     */
    EnrollDetailBean mEnrollDetailBean;
    /**
     * Set only on a RESULT_OK reply, which can only follow the edit button and therefore a loaded
     * bean.
     */
    private boolean dateChange;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            dateChange = true;
            // Each field is copied only when the returned extra is non-empty. Missing or blank
            // extras keep the current value in both the view and the bean.
            if (!TextUtils.isEmpty(data.getStringExtra("mSchoolName"))) {
                tvSchoolName.setText(data.getStringExtra("mSchoolName"));
                mEnrollDetailBean.setSchool_name(data.getStringExtra("mSchoolName"));
            }
            if (!TextUtils.isEmpty(data.getStringExtra(M_SCHOOL_ADDRESS))) {
                tvSchoolAddress.setText(data.getStringExtra(M_SCHOOL_ADDRESS));
                mEnrollDetailBean.setSchool_address(data.getStringExtra(M_SCHOOL_ADDRESS));
            }
            if (!TextUtils.isEmpty(data.getStringExtra("mSchoolPhone"))) {
                tvSchoolPhone.setText(data.getStringExtra("mSchoolPhone"));
                mEnrollDetailBean.setPhone(data.getStringExtra("mSchoolPhone"));
            }
            if (!TextUtils.isEmpty(data.getStringExtra("mSchoolAccount"))) {
                // The account has no view here, so only the bean is updated.
                mEnrollDetailBean.setUser_no(data.getStringExtra("mSchoolAccount"));
            }

        }
    }

    public void back(View view) {
        // The id and name are returned only after an edit was accepted. Otherwise the caller
        // receives the default result.
        if (dateChange) {
            Intent intent = new Intent();
            intent.putExtra("mSchoolId", mEnrollDetailBean.getSchool_id());
            intent.putExtra("mSchoolName", mEnrollDetailBean.getSchool_name());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes through back() so that an edited school is reported to the caller.
            // Returning true stops the default back handling from finishing the activity a second
            // time.
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
