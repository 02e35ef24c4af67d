/*
 * Shows the review history for the child id passed in the "child_id" extra. onCreate binds an
 * adapter over auditList and an empty view, then starts a single GetAudioTask. The task calls
 * ApiClient.getChildEnrolHistory in the background; for code 20004 it converts the entity array
 * with Gson into AuditBean objects, refills auditList in place and notifies the adapter. Any other
 * code shows the server message as a toast, and a null result shows the network error string. Each
 * row shows apply time, review time, result and reason, with the reason hidden when empty.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.AuditBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HistoryLogActivity extends BaseActivity {

    /**
     * Shared with mAdapter and changed in place, so notifyDataSetChanged reflects new entries.
     */
    private List<AuditBean> auditList = new ArrayList<AuditBean>();
    private String childId;
    private ListView lvHistory;
    private AuditListViewAdapter mAdapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_log);

        childId = getIntent().getStringExtra("child_id");

        lvHistory = (ListView) findViewById(R.id.lvHistory);
        emptyView = (View) findViewById(R.id.emptyView);
        // The empty view shows whenever the adapter count is zero, including before the first
        // result arrives.
        lvHistory.setEmptyView(emptyView);
        mAdapter = new AuditListViewAdapter(HistoryLogActivity.this, auditList);
        lvHistory.setAdapter(mAdapter);

        // Runs once per onCreate; the history is not reloaded on resume.
        GetAudioTask getAudioTask = new GetAudioTask();
        getAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 返回键
     *
     * @param v
     */
    public void back(View v) {
        finish();
    }

    private class GetAudioTask extends AsyncTask<String,Exception,Result> {
        @Override
        protected Result doInBackground(String... params) {
            return loadHistory(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            showHistory(result);
        }

        protected Result loadHistory(String... params) {
            Result result = null;

            try {
                // An exception leaves result null, which leads to the network error toast.
                result = ApiClient.getChildEnrolHistory(getApp(),childId);
            } catch (Exception e) {

                e.printStackTrace();
            }
            return result;
        }

        protected void showHistory(Result result) {

            if (result != null) {
                if(result.getCode().equals("20004")){
                    try {
                        auditList.clear();
                        // The entity is cast to a JSONArray and turned back into text for Gson;
                        // the TypeToken supplies the List<AuditBean> type that a plain class
                        // literal cannot express.
                        JSONArray jsonArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        List<AuditBean> auditBeanList= gson.fromJson(jsonArray.toString(),new TypeToken<List<AuditBean>>(){}.getType());

                        auditList.addAll(auditBeanList);
                        mAdapter.notifyDataSetChanged();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else{//默认
                    // Any code other than 20004 shows the server's own message.
                    Toast.makeText(HistoryLogActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // 网络问题
                Toast.makeText(HistoryLogActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取审核记录  adapter
     */
    private class AuditListViewAdapter extends BaseAdapter {
        private Context mContext;
        private List<AuditBean> mAuditList;

        /**
         * Keeps the caller's list itself, not a copy, so changes to auditList show after
         * notifyDataSetChanged.
         */
        public AuditListViewAdapter(final Context context, final List<AuditBean> auditList) {
            mContext = context;
            mAuditList = auditList;
        }

        @Override
        public int getCount() {
            return mAuditList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAuditList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AuditBean bean = mAuditList.get(position);
            ViewHolder viewHolder;

            // Views are looked up once per inflated row and cached in the tag; recycled rows reuse
            // the cached holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.audit_history_item, null);
                viewHolder.applyTime = (TextView) convertView.findViewById(R.id.tvApplyTime);
                viewHolder.auditTime = (TextView) convertView.findViewById(R.id.tvAuditTime);
                viewHolder.auditResult = (TextView) convertView.findViewById(R.id.tvAuditResult);
                viewHolder.reason = (TextView) convertView.findViewById(R.id.tvReason);
                viewHolder.reasonLayout = (RelativeLayout) convertView.findViewById(R.id.rlReason);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.applyTime.setText(bean.getApply_time());
            viewHolder.auditTime.setText(bean.getReviewed_time());
            viewHolder.auditResult.setText(bean.getReviewed_result());
            viewHolder.reason.setText(bean.getReviewed_reason());
            // Visibility is set in both branches because a recycled row keeps whatever state the
            // previous row left.
            if(TextUtils.isEmpty(bean.getReviewed_reason())){
                viewHolder.reason.setVisibility(View.GONE);
            }else{
                viewHolder.reason.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView applyTime;
            TextView auditTime;
            TextView auditResult;
            TextView reason;
            RelativeLayout reasonLayout;
        }
    }

}
