/*
 * Shows a list of SensitiveBean entries fetched page by page through ApiClient, with pull-down
 * reload, scroll-to-bottom paging, an add screen and per-row deletion. A first load or reload runs
 * GetNewDataTask, which resets page to 1 and replaces the shared sensitives list. Reaching the
 * bottom runs GetMoreDataTask, which requests page + 1 and appends to the list, and
 * DelSensitiveTask removes entries by id. Each task changes sensitives and the views in its
 * UI-thread callbacks and then notifies the adapter, which reads that same list. The isLoading
 * flag and the two task fields decide when another page may be requested.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.SensitiveBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SensitiveActivity extends BaseActivity {

    private TextView titleName;
    private ListView listView;
    private PullToRefreshListView sensitiveListView;
    /**
     * Backing list shared by reference with the adapter; each change must be followed by
     * notifyDataSetChanged on the UI thread, which each task does in its post-execute handler.
     */
    private List<SensitiveBean> sensitives = new ArrayList<SensitiveBean>();
    private SensitiveAdapter adapter;
    /**
     * Last page number merged into sensitives: set to 1 before a reload and raised by one only
     * after a non-empty next page arrives, so a failed or empty request leaves it unchanged.
     */
    private int page;
    private LinearLayout llError;
    private RelativeLayout rlGetting;
    private View no_class_notice;
    /**
     * Footer under the list: upLoading is the in-progress row and finish_load the no-more-data
     * row, and the handlers show one of them at a time.
     */
    private View pullUpfooterView, finish_load, upLoading;

    /**
     * Works as a "more pages may exist" flag: set true by every refresh and every non-empty next
     * page, false once a next page comes back empty or fails, and checked by the scroll listener
     * before paging.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensitive);
        findViews();
        initView();
    }

    private void findViews() {
        titleName = (TextView) findViewById(R.id.titleName);
        sensitiveListView = (PullToRefreshListView) findViewById(R.id.sensitive_list);
        llError = (LinearLayout) findViewById(R.id.webview_error);
        rlGetting = (RelativeLayout) findViewById(R.id.getting);
        no_class_notice = findViewById(R.id.no_class_notice);
    }

    private void initView() {

        // The pull-to-refresh widget wraps a plain ListView; the footer, overscroll mode and
        // scroll listener are set on that inner view.
        listView = sensitiveListView.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Only pull-down from the top is enabled; further pages are loaded by the scroll listener
        // below rather than by the widget's pull-up mode.
        sensitiveListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        //上拉加载
        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        listView.addFooterView(pullUpfooterView);
        // Kept hidden until a next-page request starts, so a short list shows no footer.
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //当不滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // Reached only when scrolling stops with the list's last position, which
                        // includes the added footer, on screen; paging goes on only while more
                        // pages may exist.
                        if (isLoading) {
                            //加载更多
                            pullUpfooterView.setVisibility(View.VISIBLE);
                            finish_load.setVisibility(View.GONE);
                            upLoading.setVisibility(View.VISIBLE);
                            //刷新进行中时不加载更多
                            if (mGetNewDataTask != null && mGetNewDataTask.getStatus() == AsyncTask.Status.RUNNING) {
                                Log.e("onScrollStateChanged: ", "onScrollStateChanged-->cancel");
                                pullUpfooterView.setVisibility(View.GONE);
                                return;
                            }
                            // A new next-page task starts only when none exists or the previous
                            // one is no longer running; since page advances only when a task
                            // finishes, this keeps repeated idle events from requesting the same
                            // page twice.
                            if (getMoreDataTask == null) {
                                getMoreDataTask = new GetMoreDataTask();
                                getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
                                getMoreDataTask = new GetMoreDataTask();
                                getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        //上拉加载文案
        String reflabel = getString(R.string.refresh_more);
        sensitiveListView.setRefreshingLabel(reflabel, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        sensitiveListView.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        sensitiveListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down reload skips the full-screen spinner, because the pull header
                // already shows progress.
                refresh(true);
            }
        });

        sensitiveListView.setEmptyView(no_class_notice);

        adapter = new SensitiveAdapter(this, sensitives);
        sensitiveListView.setAdapter(adapter);

        // The first load shows the rlGetting spinner.
        refresh(false);
    }

    /**
     * Starts a reload of page 1. A running next-page task is cancelled first so its page is never
     * appended to the list this reload clears, since AsyncTask skips onPostExecute for a cancelled
     * task; isLoading is reset so paging works again after an earlier empty page.
     */
    public void refresh(boolean isDrop) {
        if (getMoreDataTask != null && getMoreDataTask.getStatus() == AsyncTask.Status.RUNNING) {
            getMoreDataTask.cancel(true);
        }
        isLoading = true;
        // Kept in a field so the scroll listener can see a reload in progress and onDestroy can
        // cancel it.
        mGetNewDataTask = new GetNewDataTask(isDrop);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 显示错误标记，隐藏列表
     */
    private void setErrorView() {
        listView.setVisibility(View.GONE);
        rlGetting.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        // The reload button reruns the first-page load with the spinner; the list stays hidden
        // until a successful response makes it visible again.
        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void back(View v) {
        finish();
    }

    /**
     * Adapter over the activity's own sensitives list (same reference), so it reflects the tasks'
     * changes once notified; item ids are simply positions.
     */
    private class SensitiveAdapter extends BaseAdapter {

        Context mContext;
        List<SensitiveBean> mList;

        public SensitiveAdapter(Context context, List<SensitiveBean> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View v, ViewGroup viewGroup) {
            Holder holder;
            // Recycled row views carry their Holder in the tag, so the view lookups run only when
            // a row is first inflated.
            if (v == null) {
                holder = new Holder();
                v = LayoutInflater.from(mContext).inflate(R.layout.sensitive_list, null);
                holder.nameText = (TextView) v.findViewById(R.id.text_name);
                holder.deleteImage = (ImageView) v.findViewById(R.id.del_img);
                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }
            final SensitiveBean bean = mList.get(i);
            holder.nameText.setText(bean.getWords());
            // Rebound on every call because a recycled row may now show a different entry; each
            // tap starts its own delete request for the entry shown.
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DelSensitiveTask(bean.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            return v;
        }

        class Holder {
            TextView nameText;
            ImageView deleteImage;
        }

    }

    @Override
    protected void onDestroy() {
        if (mGetNewDataTask != null) mGetNewDataTask.cancel(true);
        super.onDestroy();
    }

    public void addSensitveClick(View v) {
        startActivityForResult(new Intent(this, AddSensitiveAcitivty.class), 128);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so an OK result from the add screen, started with 128,
        // reloads the list from page 1.
        if (resultCode == RESULT_OK) {
            refresh(false);
        }
    }

    GetNewDataTask mGetNewDataTask;

    private GetMoreDataTask getMoreDataTask;

    /**
     * Deletes one entry on the server by id in the background and, on a success code, from the
     * local list.
     */
    private class DelSensitiveTask extends AsyncTask<String, Void, Result> {

        private int sensitiveId;

        public DelSensitiveTask(int sensitiveId) {
            this.sensitiveId = sensitiveId;
        }

        @Override
        protected Result doInBackground(String... strings) {
            return deleteSensitive(strings);
        }

        protected Result deleteSensitive(String... strings) {
            Result result = null;
            try {
                // Any exception leaves the result null, which the UI-thread handler reports with
                // the net_error message.
                result = ApiClient.delSensitives(getApp(), sensitiveId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            handleDeleteResult(result);
        }

        protected void handleDeleteResult(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                // Code 21002 counts as a successful delete; any other code shows the server's
                // message.
                if (result.getCode().equals("21002")) {
                    // Removes every entry with the matching id; stepping i back after each removal
                    // keeps the element that shifted into slot i from being skipped, e.g. ids [5,
                    // 5, 7] with id 5 leave [7].
                    for (int i = 0; i < sensitives.size(); i++) {
                        if (sensitives.get(i).getId() == sensitiveId) {
                            sensitives.remove(i);
                            i--;
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(SensitiveActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(SensitiveActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Loads page 1 and replaces the whole list; fromPullRefresh records whether the pull header
     * rather than the spinner shows progress.
     */
    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
        boolean fromPullRefresh;

        public GetNewDataTask(boolean fromPullRefresh) {
            this.fromPullRefresh = fromPullRefresh;
        }

        @Override
        protected void onPreExecute() {

            // Reset on the UI thread before doInBackground reads page, so this request is for page
            // 1 and later next-page requests continue from 2.
            page = 1;
            if (!fromPullRefresh) {
                rlGetting.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchNewData(params);
        }

        protected Result fetchNewData(Integer... params) {
            Result result = null;
            try {
                if (fromPullRefresh) {
                    // short delay before reloading on pull-to-refresh
                    Thread.sleep(2000);
                }
                result = ApiClient.getSensitives(getApp(), page);
            } catch (Exception e) {
                // Passed to onProgressUpdate so the error view is shown on the UI thread; the null
                // result then also reaches handleNewResult.
                publishProgress(e);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                ((Exception) values[0]).printStackTrace();
                setErrorView();
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            handleNewResult(result);
        }

        protected void handleNewResult(Result result) {
            // A missing response or entity means failure; otherwise the list is cleared before the
            // code is examined, so any non-success code leaves it empty.
            if (result == null || result.entity == null) {
                setErrorView();
            } else {
                sensitives.clear();
                try {
                    // 20004 carries a JSONArray of entries; 20005 is treated as no data and shows
                    // the server's message over the empty view; any other code shows the error
                    // view.
                    if (result.getCode().equals("20004")) {
                        llError.setVisibility(View.GONE);
                        rlGetting.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        // A non-array entity throws ClassCastException here and is handled by the
                        // catch below.
                        List<SensitiveBean> list = SensitiveBean.parse((JSONArray) result.entity);
                        sensitives.addAll(list);
                        if (list.size() == 0) {
                            listView.setEmptyView(no_class_notice);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (result.getCode().equals("20005")) {
                        llError.setVisibility(View.GONE);
                        rlGetting.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setEmptyView(no_class_notice);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(SensitiveActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        adapter.notifyDataSetChanged();
                        setErrorView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sensitives.clear();
                    adapter.notifyDataSetChanged();
                    setErrorView();
                }
            }
            // Runs on success and failure alike, so the pull-down header stops its progress
            // indicator.
            sensitiveListView.onRefreshComplete();
        }

    }

    /**
     * Requests the page after the last one loaded and appends it; page is read in the background
     * but advanced only in onPostExecute, so the field always names the last page actually merged.
     */
    private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchMoreData(params);
        }

        protected Result fetchMoreData(Integer... params) {
            Result result = null;
            try {
                result = ApiClient.getSensitives(getApp(), (page + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            handleMoreResult(result);
        }

        protected void handleMoreResult(Result result) {
            // Only a JSONArray entity is parsed and the response code is not checked here; a null
            // result, another entity type, an empty page or a parse error all stop paging by
            // clearing isLoading and showing finish_load until the next refresh.
            if (result != null && result.entity instanceof JSONArray) {
                try {
                    List<SensitiveBean> list = SensitiveBean.parse((JSONArray) result.entity);
                    if (list.size() > 0) {
                        sensitives.addAll(list);
                        // For example, with page 1 loaded this task asked for page 2; page becomes
                        // 2, so the next scroll to the bottom requests page 3.
                        page++;
                        adapter.notifyDataSetChanged();
                        isLoading = true;
                        finish_load.setVisibility(View.GONE);
                        upLoading.setVisibility(View.VISIBLE);
                        pullUpfooterView.setVisibility(View.GONE);
                    } else {
                        isLoading = false;
                        finish_load.setVisibility(View.VISIBLE);
                        upLoading.setVisibility(View.GONE);
                        pullUpfooterView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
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
            sensitiveListView.onRefreshComplete();
        }

    }
}
