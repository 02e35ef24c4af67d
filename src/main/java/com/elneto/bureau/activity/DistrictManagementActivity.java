/*
 * Shows the districts returned by ApiClient.getDistrictList in a list, with an empty view when
 * there are none. GetDatasTask runs once from initView and again whenever AddDistrictActivity,
 * opened from the add label, returns RESULT_OK. applyDistricts refills districtBeens, the list the
 * adapter was built on, and stores the region the add screen receives. The adapter reports
 * deletions through DeletDistrictListener so the screen can switch to the empty view once the list
 * is drained.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.DistrictManagementAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.DistrictBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 片区管理
 */
public class DistrictManagementActivity extends BaseActivity {
    private ListView lvDistrict;// 列表
    private DistrictManagementAdapter adapter;
    /**
     * Shared with the adapter, so it is refilled in place and followed by notifyDataSetChanged.
     */
    private List<DistrictBean> districtBeens = new ArrayList<DistrictBean>();
    private GetDatasTask getDatasTask;
    private LinearLayout noData;
    private TextView tvAddDistrict;
    /**
     * Region from the last load that carried one; the add screen receives it as the "area" extra,
     * and it is null until such a load.
     */
    private String region;
    /**
     * Ties the startActivityForResult call for the add screen to the check in onActivityResult.
     */
    private static final int REQUEST_CODE = 6940;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_district_management);
        findViews();
        initView();
    }

    private void findViews() {
        lvDistrict = (ListView) findViewById(R.id.lvDistrict);
        noData = (LinearLayout) findViewById(R.id.noData);
        tvAddDistrict = (TextView) findViewById(R.id.tvAddDistrict);
    }

    private void initView() {
        adapter = new DistrictManagementAdapter(this, getApp(), districtBeens,
                new DeletDistrictListener() {

                    @Override
                    public void onDeleteDistrictListener() {
                        // Called by the adapter after a delete; when the shared list is empty the
                        // list gives way to the empty view.
                        if (districtBeens.size() == 0) {
                            lvDistrict.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                        }
                    }
                });
        lvDistrict.setAdapter(adapter);

        // The first load starts once the adapter is attached, so parsed districts show as soon as
        // notifyDataSetChanged runs.
        getDatasTask = new GetDatasTask(true);
        getDatasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (getDatasTask != null) {
            getDatasTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the add screen always reloads; a running load is cancelled first, so
        // its onPostExecute does not run and only the new result is applied.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (getDatasTask == null) {
                getDatasTask = new GetDatasTask(true);
                getDatasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (getDatasTask.getStatus() == AsyncTask.Status.RUNNING) {
                    getDatasTask.cancel(true);
                }
                getDatasTask = new GetDatasTask(true);
                getDatasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * 获取片区数据
     */
    public class GetDatasTask extends AsyncTask<String, Void, Result> {
        private boolean showProgress;

        public GetDatasTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            // Any exception leaves res null, which applyDistricts reports as a network error.
            Result res = null;
            try {
                res = ApiClient.getDistrictList(getApp());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            applyDistricts(result);
        }

        /**
         * 应用获得的片区数据
         *
         * @param res
         */
        protected void applyDistricts(Result res) {
            // Entered when there is a result and either it has an entity or its code differs from
            // "20004": a "20004" with an entity is parsed, any other code shows the server
            // message, and a "20004" without an entity or no result at all shows the network
            // error.
            if (null != res && (res.entity != null || !res.getCode().equals("20004"))) {
                if (res.getCode().equals("20004")) {
                    try {
                        JSONObject districts = (JSONObject) res.entity;
                        if (districts.has("region")) {
                            region = districts.getString("region");
                        }
                        if (districts.has("district_list")) {
                            JSONArray districtjsonArray = districts.getJSONArray("district_list");
                            // An empty array shows the empty view; a missing district_list key
                            // leaves visibility as it was.
                            if (districtjsonArray.length() > 0) {
                                lvDistrict.setVisibility(View.VISIBLE);
                                noData.setVisibility(View.GONE);
                                districtBeens.clear();
                                districtBeens.addAll(DistrictBean.parse(districtjsonArray));
                            } else {
                                lvDistrict.setVisibility(View.GONE);
                                noData.setVisibility(View.VISIBLE);
                            }
                        }
                        // The add label gets its click listener only here, so it does nothing
                        // until a "20004" result has been parsed without an exception.
                        tvAddDistrict.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(DistrictManagementActivity.this,
                                        AddDistrictActivity.class);
                                intent.putExtra("area", region);
                                startActivityForResult(intent, REQUEST_CODE);
                            }
                        });
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(DistrictManagementActivity.this, res.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(DistrictManagementActivity.this, R.string.net_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * 删除片区
     */
    public interface DeletDistrictListener {
        void onDeleteDistrictListener();
    }
}
