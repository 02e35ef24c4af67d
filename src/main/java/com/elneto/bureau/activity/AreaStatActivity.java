/*
 * Shows regional child statistics. onCreate finds the views, binds AreaStatAdapter to the
 * areaStatBeens list and starts GetDatasTask with the loading indicator. The task fetches the
 * statistics off the UI thread and, on code "20004", fills the region, the totals, the boy and
 * girl counts and progress bars, and the district list. Any other outcome calls setErrorView,
 * whose reload button starts a new task without the indicator. At the end of every onPostExecute
 * the loading layout is hidden.
 */
package com.elneto.bureau.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AreaStatAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.AreaStatBean;
import com.elneto.bureau.views.NumberBoyProgressView;
import com.elneto.bureau.views.NumberGirlProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaStatActivity extends BaseActivity {


    // 地区统计
    private LinearLayout llError;
    private RelativeLayout rlGetting;

    private NumberBoyProgressView pbBoy;
    private NumberGirlProgressView pbGirl;
    /**
     * The activity owns this list and hands it to the adapter once, so later updates change it in
     * place and then call notifyDataSetChanged.
     */
    private List<AreaStatBean> areaStatBeens=new ArrayList<>();
    private ListView lvChildStatistics;
    private AreaStatAdapter adapter ;
    private TextView tvBoyNum , tvGirlNum,tvTotal,tvArea;
    /**
     * These keep their previous values when a response lacks the matching key, and they are what
     * the progress views receive.
     */
    private int boyNum,girlNum,total;
    private String region;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_stat);
        findViews();
        initView();
    }

    private void findViews(){
        tvTotal = (TextView)findViewById(R.id.tvTotal);
        tvArea = (TextView)findViewById(R.id.tvArea);
        pbBoy = (NumberBoyProgressView) findViewById(R.id.pbBoy);
        pbGirl = (NumberGirlProgressView) findViewById(R.id.pbGirl);
        lvChildStatistics = (ListView)findViewById(R.id.lvChildStatistics);
        tvGirlNum = (TextView)findViewById(R.id.tvGirlNum);
        tvBoyNum = (TextView)findViewById(R.id.tvBoyNum);
        llError = (LinearLayout)findViewById(R.id.webview_error);
        rlGetting = (RelativeLayout)findViewById(R.id.getting);
    }

    private void initView(){
        adapter = new AreaStatAdapter(this,areaStatBeens);
        lvChildStatistics.setAdapter(adapter);
        new GetDatasTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void back(View v) {
        finish();
    }

    /**
    * @Description: 设置错误界面
    */
    private void setErrorView() {
        lvChildStatistics.setVisibility(View.GONE);
        rlGetting.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        // The listener is set again each time the error view is shown; passing false keeps the
        // loading layout hidden during the retry.
        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetDatasTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private class GetDatasTask extends AsyncTask<String, Integer, Result> {
        private boolean showLoading;

        public GetDatasTask(boolean showLoading) {
            super();
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                rlGetting.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                // Exceptions are printed and turned into null, which onPostExecute reports with
                // the net_error toast.
                result = ApiClient.getAreaStat(getApp());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if ((result != null) && (result.entity != null)) {
                // A non-null response with any other code shows the server's message, while a null
                // result or entity shows the generic network error.
                if (result.getCode().equals("20004")) {

                    try {
                        JSONObject jsonObject = (JSONObject)result.entity;
                        // Each key is optional; a missing key leaves the matching view showing
                        // whatever it had before.
                        if (jsonObject.has("region")) {
                            region = jsonObject.getString("region");
                            tvArea.setText(region);
                        }
                        if (jsonObject.has("total_num")) {
                            total = jsonObject.getInt("total_num");
                            tvTotal.setText(total + "");
                        }
                        if (jsonObject.has("boy_num")) {
                            boyNum= jsonObject.getInt("boy_num");
                            tvBoyNum.setText(boyNum + "");
                        }
                        if (jsonObject.has("girl_num")) {
                            girlNum= jsonObject.getInt("girl_num");
                            tvGirlNum.setText(girlNum + "");
                        }
                        if (jsonObject.has("boy_rate")) {
                            // Uses the boyNum and total parsed above, so the counts must be read
                            // before the rates; for example boy_num 30 and total_num 50 are passed
                            // with the rate string as given.
                            pbBoy.setProgress(boyNum,total,jsonObject.getString("boy_rate"));
                        }
                        if (jsonObject.has("girl_rate")) {
                            pbGirl.setProgress(girlNum,total,jsonObject.getString("girl_rate"));
                        }
                        if (jsonObject.has("district_statistics")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("district_statistics");
                            // An empty array leaves the previous district list in place instead of
                            // clearing it.
                            if (jsonArray.length() > 0) {
                                areaStatBeens.clear();
                                areaStatBeens.addAll(AreaStatBean.parse(jsonArray));
                            }
                        }
                        // The error view is hidden and the list shown only after every field is
                        // bound; a JSON type mismatch jumps to the catch instead.
                        adapter.notifyDataSetChanged();
                        llError.setVisibility(View.GONE);
                        lvChildStatistics.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        setErrorView();
                        e.printStackTrace();
                    }
                } else {
                    setErrorView();
                    Toast.makeText(AreaStatActivity.this, result.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                setErrorView();
                Toast.makeText(AreaStatActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
            // This runs on every path, so the indicator is hidden whether the load succeeded or
            // failed.
            if (rlGetting.getVisibility() == View.VISIBLE) {
                rlGetting.setVisibility(View.GONE);
            }
        }
    }
}
