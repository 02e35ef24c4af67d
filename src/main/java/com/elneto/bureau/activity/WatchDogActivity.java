/*
 * Shows one school's records as a list that the server returns page by page from
 * ApiClient.getConsensusList. Pulling down runs GetNewDataTask, which asks for page 1 and replaces
 * the whole list. Scrolling to the bottom runs GetMoreDataTask, which asks for page mPage + 1 and
 * adds it to the end. The two tasks share watchDogBeans, mPage and the isLoading flag; the flag
 * lets further page loads start, and a refresh turns it on again after it was turned off. Tapping
 * a row opens a detail screen chosen by the record's type string, unless the record's status marks
 * it deleted.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.WatchDogAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.WatchDogBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class WatchDogActivity extends BaseActivity {
    /**
     * Backing list handed to WatchDogAdapter; both tasks change it only in their result handlers,
     * which run on the UI thread, and then call notifyDataSetChanged.
     */
    private List<WatchDogBean> watchDogBeans = new ArrayList<>();

    private TextView tvSchoolName;
    private TextView numText;

    private String schoolName;
    private PullToRefreshListView plWatchDogList;
    private ListView listView;
    private WatchDogAdapter adapter;

    private String schoolId;
    private View pullUpfooterView;
    /**
     * While true, the scroll listener may start a GetMoreDataTask; it is set by a refresh or a
     * non-empty page and cleared when a page comes back empty, fails or has no data.
     */
    private boolean isLoading = false;
    /**
     * Last page number merged into the list: a refresh resets it to 1, and it goes up only after a
     * non-empty extra page is appended, so the next request is always mPage + 1.
     */
    private int mPage = 1;
    private View finish_load;
    private View upLoading;
    private GetMoreDataTask getMoreDataTask;
    /**
     * Count handed in by the caller (0 when the extra is absent), shown until a refresh returns
     * total_number.
     */
    private int num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_dog);
        // The extras are read before initView, because initView shows them and starts the first
        // refresh, which needs schoolId.
        num=getIntent().getIntExtra("num",0);
        schoolId = getIntent().getStringExtra("schoolId");
        schoolName = getIntent().getStringExtra("schoolName");
        findViews();
        initView();
    }

    private void findViews() {
        plWatchDogList = (PullToRefreshListView) findViewById(R.id.plWatchDogList);
        tvSchoolName = (TextView) findViewById(R.id.tvSchoolName);
        numText= (TextView) findViewById(R.id.numText);
    }

    private void initView() {
        tvSchoolName.setText(schoolName);
        // For example, num = 5 shows "5条".
        numText.setText(num+"条");
        listView = plWatchDogList.getRefreshableView();
        // setOverScrollMode exists only from API level 9, hence the guard.
        if (Build.VERSION.SDK_INT >= 9) {
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Only the pull-down gesture is enabled; more pages come from the scroll listener and the
        // footer below, not from a pull-up.
        plWatchDogList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // The footer is added before setAdapter is called further down, an order that older
        // ListView versions require; it stays hidden until a load-more begins.
        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        listView.addFooterView(pullUpfooterView);
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when scrolling stops with the last position visible (getCount includes the
                // footer row) and paging is still allowed; the footer then switches to its loading
                // state.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && isLoading) {
                    pullUpfooterView.setVisibility(View.VISIBLE);
                    finish_load.setVisibility(View.GONE);
                    upLoading.setVisibility(View.VISIBLE);
                    // A new task is started only when none exists or the last one is not RUNNING,
                    // so at most one load-more request is in flight; an AsyncTask instance can run
                    // only once, hence a fresh object.
                    if (getMoreDataTask == null) {
                        getMoreDataTask = new GetMoreDataTask();
                        getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
                        getMoreDataTask = new GetMoreDataTask();
                        getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        String labal = getString(R.string.refresh_more);
        plWatchDogList.setRefreshingLabel(labal, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        plWatchDogList.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        plWatchDogList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull refresh skips the full-screen loading view and the 2-second delay.
                refresh(false);
            }
        });

        plWatchDogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // List positions are off by one from the data: position 1 is watchDogBeans index
                // 0, and a position past the data, such as the footer row, is ignored.
                if (position - 1 >= watchDogBeans.size())
                    return;
                WatchDogBean watchDogBean=watchDogBeans.get(position-1);
                // A status of 0 means the record was deleted, so only a toast is shown and no
                // screen opens.
                if(watchDogBean.getStatus()==0)
                {
                    Toast.makeText(WatchDogActivity.this,"此记录已删除",Toast.LENGTH_SHORT).show();
                }
                else {
                    // Types "1" and "2" both open DynamicDetailActivity, "3" a school notice, "4"
                    // an album, "7" a policy notice; any other type string does nothing.
                    switch (watchDogBean.getType()) {
                        case "1":
                            intent.setClass(WatchDogActivity.this, DynamicDetailActivity.class);
                            intent.putExtra("consensus_id", watchDogBeans.get(position - 1).getConsensusId());
                            startActivity(intent);
                            break;
                        case "2":
                            intent.setClass(WatchDogActivity.this, DynamicDetailActivity.class);
                            intent.putExtra("consensus_id", watchDogBeans.get(position - 1).getConsensusId());
                            startActivity(intent);
                            break;
                        case "3":
                            intent.setClass(WatchDogActivity.this, SchoolNoticeDetail.class);
                            intent.putExtra("noticeId", watchDogBeans.get(position - 1).getConsensusId());
                            // Besides the record id, the notice screen gets the school name and a
                            // from value of 1.
                            intent.putExtra("name", schoolName);
                            intent.putExtra("from", 1);
                            startActivity(intent);
                            break;
                        case "4":
                            intent.setClass(WatchDogActivity.this, WatchDogAlbumDetailActivity.class);
                            intent.putExtra("consensus_id", watchDogBeans.get(position - 1).getConsensusId());
                            startActivity(intent);
                            break;
                        case "7":
                            intent.setClass(WatchDogActivity.this, WatchDogPolicyNoticeDetailActivity.class);
                            intent.putExtra("noticeId", watchDogBeans.get(position - 1).getConsensusId());
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        adapter = new WatchDogAdapter(this, watchDogBeans);
        plWatchDogList.setAdapter(adapter);
        // The first load shows the full-screen loading view instead of the list.
        refresh(true);
    }

    /**
     * Turns paging on again and cancels a load-more task; a cancelled AsyncTask does not reach
     * onPostExecute, so an old extra page is not appended to the new list.
     */
    public void refresh(boolean showLoading) {
        isLoading = true;
        if (getMoreDataTask != null)
            getMoreDataTask.cancel(true);
        pullUpfooterView.setVisibility(View.GONE);
        mGetNewDataTask = new GetNewDataTask(showLoading);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    GetNewDataTask mGetNewDataTask;

    /*******************************************
     * @Description 用于下拉刷新，获取最新数据
     ******************************************/
    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
        /**
         * When true, the list is hidden behind the is_getting view and the request waits 2 seconds
         * before it is sent.
         */
        boolean showLoading = false;
        ProgressDialog progressDialog;

        public GetNewDataTask(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            if (showLoading) {
                plWatchDogList.setVisibility(View.GONE);
                findViewById(R.id.is_getting).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Result doInBackground(Integer... arg0) {
            Result result = null;
            try {
                // The page is reset on the worker thread before the request, so a refresh always
                // asks for page 1 and later load-more requests start from page 2.
                mPage = 1;
                if (showLoading) {
                    Thread.sleep(2000);
                }
                result = fetchNewConsensus(arg0);
            } catch (Exception e) {
                // the error view is shown on the UI thread in onProgressUpdate
                publishProgress(e);
                e.printStackTrace();
            }
            // After an exception the result is null, so handleResult calls setErrorView once more
            // on the UI thread.
            return result;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only Exception values trigger the error view; other progress values are ignored.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                ((Exception) values[0]).printStackTrace();
                setErrorView();
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        /********************************************************
         * 处理返回结果
         *
         * @param result
         */
        protected void handleResult(Result result) {
            // Code "20004" carries data, "20005" means there are no records (placeholder shown),
            // and any other code shows the server's message as a toast and leaves the current list
            // visible.
            if (result != null && result.entity != null) {
                String code = result.getCode();
                if (code.equals("20004")) {
                    try {
                        JSONObject jo = (JSONObject) result.entity;
                        if (jo != null) {
                            // The server's total replaces the count passed in the Intent.
                            if (jo.has("total_number"))
                                numText.setText(jo.getInt("total_number")+"条");
                            if (jo.has("consensus")) {
                                // When "consensus" is present the list is replaced as a whole; an
                                // empty array hides the list and shows the noWatchDog placeholder
                                // instead.
                                isLoading = true;
                                watchDogBeans.clear();
                                JSONArray jsonArray = jo.getJSONArray("consensus");
                                if(jsonArray.length()>0){
                                    watchDogBeans.addAll(WatchDogBean.parse(jsonArray));
                                    plWatchDogList.setVisibility(View.VISIBLE);
                                    if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE)
                                        findViewById(R.id.is_getting).setVisibility(View.GONE);
                                }
                                else {
                                    plWatchDogList.setVisibility(View.GONE);
                                    if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE)
                                        findViewById(R.id.is_getting).setVisibility(View.GONE);
                                    findViewById(R.id.noWatchDog).setVisibility(View.VISIBLE);
                                }
                            } else {
                                plWatchDogList.setVisibility(View.VISIBLE);
                                findViewById(R.id.is_getting).setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                            // Posts schoolId as a String event on the default EventBus, only after
                            // a 20004 response whose JSON was read without an exception.
                            EventBus.getDefault().post(schoolId);
                        }
                    } catch (Exception e) {
                        // If the JSON cannot be read, the list is emptied rather than left
                        // half-filled.
                        e.printStackTrace();
                        watchDogBeans.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                else if(code.equals("20005"))
                {
                    plWatchDogList.setVisibility(View.GONE);
                    if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE)
                        findViewById(R.id.is_getting).setVisibility(View.GONE);
                    findViewById(R.id.noWatchDog).setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(WatchDogActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    plWatchDogList.setVisibility(View.VISIBLE);
                    findViewById(R.id.is_getting).setVisibility(View.GONE);
                }
            } else {
                setErrorView();
            }
            // Whatever branch ran, the pull-to-refresh indicator is stopped here.
            plWatchDogList.onRefreshComplete();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /********************************************************
         * 请求更新数据
         *
         * @param lastIds
         * @return
         */
        protected Result fetchNewConsensus(Integer... lastIds) throws Exception {
            // lastIds is not used; the page comes from mPage, which doInBackground has just set to
            // 1.
            return ApiClient.getConsensusList(getApp(), schoolId, mPage);
        }

    }

    /*******************************************
     * @Description 加载更多
     ******************************************/
    private class GetMoreDataTask extends AsyncTask<Integer, Integer, Result> {
        @Override
        protected Result doInBackground(Integer... arg0) {
            return fetchMoreConsensus(arg0);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        /********************************************************
         * 处理返回结果
         *
         * @param result
         */
        protected void handleResult(Result result) {
            // A null result or a code other than "20004" shows the "finished" footer and stops
            // paging until the next refresh.
            if (result != null) {
                String code = result.getCode();
                if (code.equals("20004")) {
                    JSONObject jsonObject = (JSONObject) result.entity;
                    if (jsonObject != null) {
                        try{
                            if (jsonObject.has("consensus")) {

                                JSONArray petitionArray = jsonObject.getJSONArray("consensus");
                                if(petitionArray.length() > 0){
                                    watchDogBeans.addAll(WatchDogBean.parse(petitionArray));
                                    // Example: after a refresh mPage is 1, so page 2 is requested;
                                    // if it has rows, mPage becomes 2 and the next scroll asks for
                                    // page 3, while an empty page leaves mPage at 2.
                                    mPage++;
                                    adapter.notifyDataSetChanged();
                                    // Paging stays allowed and the footer is hidden again, so the
                                    // next scroll to the bottom loads another page.
                                    isLoading = true;
                                    finish_load.setVisibility(View.GONE);
                                    upLoading.setVisibility(View.VISIBLE);
                                    pullUpfooterView.setVisibility(View.GONE);
                                } else {
                                    // An empty page means there is nothing more to load, so the
                                    // footer shows its finished state.
                                    isLoading = false;
                                    finish_load.setVisibility(View.VISIBLE);
                                    upLoading.setVisibility(View.GONE);
                                    pullUpfooterView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                showLoadFinished();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            showLoadFinished();
                        }
                    } else {
                        showLoadFinished();
                    }
                }else {
                    isLoading = false;
                    finish_load.setVisibility(View.VISIBLE);
                    upLoading.setVisibility(View.GONE);
                    pullUpfooterView.setVisibility(View.VISIBLE);
                }
            } else {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
            }
            // Also stops any pull-to-refresh indicator that is showing when the page result
            // arrives.
            plWatchDogList.onRefreshComplete();

        }

        /********************************************************
         * 请求更新数据
         * @param lastIds
         * @return
         */
        protected Result fetchMoreConsensus(Integer... lastIds) {
            Result result = null;
            try {
                // Any exception from the request becomes a null result, which handleResult shows
                // as the finished footer.
                result = ApiClient.getConsensusList(getApp(), schoolId, mPage + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }


    /**
     * Shows the footer in its finished state and stops scroll-triggered loads until refresh turns
     * isLoading on again.
     */
    private void showLoadFinished() {
        isLoading = false;
        finish_load.setVisibility(View.VISIBLE);
        upLoading.setVisibility(View.GONE);
        pullUpfooterView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the list and loading view with the error view; its reload button hides the error
     * and runs a full refresh with the loading view.
     */
    private void setErrorView() {
        plWatchDogList.setVisibility(View.GONE);
        findViewById(R.id.is_getting).setVisibility(View.GONE);
        findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
        // The click listener is set again on each call, replacing the one set before.
        findViewById(R.id.webview_error).findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.webview_error).setVisibility(View.GONE);
                refresh(true);
            }
        });

    }

    /**
     * Closes the screen; the public View-parameter signature matches a click handler that a layout
     * can name.
     */
    public void back(View v) {
        finish();
    }

}
