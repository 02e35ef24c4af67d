/*
 * Shows a searchable, paged list of notices with pull-to-refresh, load-more on scroll, and an icon
 * that reports pending uploads. refresh cancels any running loads and starts GetNewDataTask, which
 * loads page 1 for the current keyword and replaces the list. Scrolling to the bottom while
 * isLoading is true starts GetMoreDataTask, which appends the page after mPage. While the activity
 * is resumed, a once-per-second TimerTask counts pending upload batches and posts codes to the
 * main-thread handler to switch the icons. Network-change and sync-finished callbacks update
 * netState, change the icons or trigger a silent refresh.
 */
package com.elneto.bureau.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AudioAdapter;
import com.elneto.bureau.adapter.NoticeListViewAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.db.UploadBatchDao;
import com.elneto.bureau.receiver.ConnectionChangeReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * finished() from SyncManager triggers a silent reload. connectNet/disconnectNet keep netState
 * current for the upload timer and update the icon at once.
 */
public class NoticeActivity extends BaseActivity implements
        SyncManager.OnUpFinished, ConnectionChangeReceiver.OnNetChangeListener {

    /**
     * An OK result with this code and a true "remove" extra deletes the notice whose id matches
     * the "id" extra.
     */
    private static final int REQUEST_CODE_DETAIL = 10001;
    /**
     * Used to start TransmissionActivity; an OK result reloads the list with the loading view
     * shown.
     */
    public static final int REQUEST_CODE_PUBLISH = 20;

    private static final String TAG = "NoticeActivity";

    private boolean needRefresh;

    PullToRefreshListView mprlNotice;
    View ivUpLoad, mPublish, upLoad;
    private ListView listView;
    private View pullUpfooterView;
    private View finish_load;
    private View upLoading;
    /**
     * List backed by the adapter. It is changed only on the main thread, in onPostExecute
     * callbacks and onActivityResult, and each change is followed by notifyDataSetChanged.
     */
    List<Notice> mNotices;
    NoticeListViewAdapter mNoticeAdapter;
    GetNewDataTask mGetNewDataTask;
    private GetMoreDataTask getMoreDataTask;
    /**
     * Acts as a "more pages may remain" flag. refresh and every non-empty page set it true; an
     * empty or failed page sets it false. The scroll listener loads more only while it is true.
     */
    private boolean isLoading = false;
    private View no_class_notice;
    private EditText etSearch;
    /**
     * Trimmed search text sent with every page request; empty means unfiltered. The fetch methods
     * read it on a background thread.
     */
    private String keyword = "";
    private View no_search_notice;
    private UploadBatchDao uploadBatchDao;// 数据库访问帮助类实例
    /**
     * Starts false when there is no active network. It is then set by the receiver callbacks and
     * read by the timer thread on each tick.
     */
    private boolean netState;
    private ImageView ivUpLoad1;
    private SyncManager sm;
    /**
     * A new task is made on every onResume and cancelled in onPause, so upload polling runs only
     * while the activity is in front.
     */
    private TimerTask uploadTask;
    /**
     * Created once in onCreate; cancelled and set to null in onDestroy, after which getUploadTimer
     * schedules nothing.
     */
    private Timer timer;

    /**
     * Created on the main thread, so timer-thread messages are applied to views there. Code 0
     * hides the animated indicator and 1 shows it. Codes 3 and 5 set the normal icon; 4 sets the
     * disconnected icon.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ivUpLoad.setVisibility(View.GONE);// 不显示
                    break;
                case 1:
                    ivUpLoad.setVisibility(View.VISIBLE);// 带上传的gif动态图
                    break;
                case 3:
                    ivUpLoad1.setImageResource(R.drawable.upload_list1);
                    break;
                case 4:
                    ivUpLoad1.setImageResource(R.drawable.upload_list2);// 网络断开
                    break;
                case 5:
                    ivUpLoad1.setImageResource(R.drawable.upload_list1);
                    break;
            }
        }

    };
    private TextView searchBtn;
    private AlertDialog alert = null;
    private AlertDialog.Builder builder = null;
    /**
     * Last page loaded. Example: after the first load mPage is 1, so a scroll requests page 2. If
     * that page has items mPage becomes 2, and the next scroll asks for page 3.
     */
    private int mPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions and Errors during setup are only printed, so a failure part-way leaves the
        // later views and listeners unset.
        try {
            setContentView(R.layout.activity_notice);

            sm = SyncManager.getInstance();

            ConnectivityManager conManager;
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. Without an active
            // network, netState keeps its default false.
            conManager = (ConnectivityManager) getSystemService("connectivity");
            if (conManager.getActiveNetworkInfo() != null)
                netState = conManager.getActiveNetworkInfo().isAvailable();
            // A Timer runs its tasks on one background thread, which is why the upload task only
            // posts messages.
            timer = new Timer();

            uploadBatchDao = new UploadBatchDao(getApp());// 创建数据库访问帮助类实例
            etSearch = (EditText) findViewById(R.id.etSearch);
            searchBtn = (TextView) findViewById(R.id.searchBtn);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Search happens only on this button; the loading view is shown while it runs.
                    keyword = etSearch.getText().toString().trim();
                    refresh(false);
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    // Clearing the field drops the filter and reloads at once. Typing other text
                    // does not search until the button is pressed.
                    if (TextUtils.isEmpty(s)) {
                        keyword = "";
                        refresh(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });
            ivUpLoad = findViewById(R.id.ivUpLoad);
            upLoad = findViewById(R.id.upLoad);
            mPublish = findViewById(R.id.container_publish);
            mPublish.setVisibility(View.VISIBLE);
            upLoad.setVisibility(View.VISIBLE);

            ivUpLoad1 = (ImageView) findViewById(R.id.ivUpLoad1);
            mNotices = new ArrayList<Notice>();
            mprlNotice = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_notice);

            no_class_notice = findViewById(R.id.no_class_notice);
            no_search_notice = findViewById(R.id.no_search_notice);

            listView = mprlNotice.getRefreshableView();
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Only the top pull refreshes; loading at the bottom is done by the scroll listener
            // and the footer.
            mprlNotice.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            // 增加下拉底部布局
            pullUpfooterView = LayoutInflater.from(this).inflate(
                    R.layout.xlistview_footer, null);
            finish_load = pullUpfooterView.findViewById(R.id.finish_load);
            upLoading = pullUpfooterView
                    .findViewById(R.id.xlistview_footer_content);
            // The footer holds both a "loading" view and a "finished" view, which are toggled; it
            // stays hidden until a bottom load starts.
            listView.addFooterView(pullUpfooterView);
            pullUpfooterView.setVisibility(View.GONE);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view,
                        int scrollState) {

                    // getCount includes the footer row, so this fires when scrolling stops with
                    // the footer as the last visible row.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            && view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (isLoading) {
                            pullUpfooterView.setVisibility(View.VISIBLE);
                            finish_load.setVisibility(View.GONE);
                            upLoading.setVisibility(View.VISIBLE);
                            // An AsyncTask runs only once, so a new instance is made unless the
                            // previous one is still RUNNING. This keeps to one load-more request
                            // at a time.
                            if (getMoreDataTask == null) {
                                getMoreDataTask = new GetMoreDataTask();
                                getMoreDataTask
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
                                getMoreDataTask = new GetMoreDataTask();
                                getMoreDataTask
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                }
            });

            String label = getString(R.string.refresh_more);
            mprlNotice.setRefreshingLabel(label,
                    PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
            mprlNotice.setPullLabel("",
                    PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
            mprlNotice
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // A pull gesture refreshes silently: the list stays visible and the
                            // fetch waits 2 s.
                            refresh(true);
                        }

                    });

            upLoad.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(NoticeActivity.this,
                            TransmissionActivity.class);
                    startActivityForResult(i, REQUEST_CODE_PUBLISH);
                }
            });

            mNoticeAdapter = new NoticeListViewAdapter(this, mNotices);
            mprlNotice.setAdapter(mNoticeAdapter);
            // Initial load, started after the adapter is attached so the results have somewhere to
            // go.
            refresh(false);

            // The network listener is cleared again in onDestroy.
            getApp().getMyReceiver().setActivityNetChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void back(View v) {
        finish();
    }

    /**
     * Runs first after 1 s and then every 1 s on the timer thread. Example: online with 2 pending
     * batches posts 3 then 1, giving the normal icon plus the animated indicator. Offline with 2
     * batches posts 4 and leaves the indicator's visibility as it was.
     */
    private void getUploadTimer() {
        uploadTask = new TimerTask() {
            @Override
            public void run() {
                if (getCurrentUser() != null && getCurrentUser().getUserId() != null) {
                    int size = uploadBatchDao.getUpLoadBatchs(
                            getCurrentUser().getUserId()).size();
                    if (netState) {
                        handler.sendEmptyMessage(3);
                        if (size > 0)
                            handler.sendEmptyMessage(1);// 带上传的gif动态图
                        else
                            handler.sendEmptyMessage(0);
                    } else {
                        if (size > 0)
                            handler.sendEmptyMessage(4);// 网络断开
                        else
                            handler.sendEmptyMessage(5);
                    }
                }
            }
        };
        if (timer != null) {
            timer.schedule(uploadTask, 1000, 1000);// 定时看上传的情况
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached so callbacks no longer reach this destroyed activity.
        getApp().getMyReceiver().setActivityNetChangeListener(null);
        sm.setOnUpFinishedListener(null);
        if (mGetNewDataTask != null)
            mGetNewDataTask.cancel(true);
        if (getMoreDataTask != null)
            getMoreDataTask.cancel(true);

        if (timer != null) {
            // Cancelling ends the timer thread; the null stops any later getUploadTimer call from
            // scheduling.
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioAdapter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new TimerTask is needed each time because Timer.schedule throws IllegalStateException
        // for a cancelled task.
        getUploadTimer();// 获取上传的情况
        // Registered on resume and cleared only in onDestroy, so sync completion can refresh the
        // list while the activity is paused.
        sm.setOnUpFinishedListener(this);
    }

    @Override
    protected void onPause() {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        super.onPause();
    }

    /**
     * slience true skips the loading view and delays the fetch by 2 s. Cancelling the old tasks
     * means only the newest request reaches onPostExecute, because a cancelled AsyncTask gets
     * onCancelled instead.
     */
    public void refresh(boolean slience) {
        isLoading = true;
        if (mGetNewDataTask != null)
            mGetNewDataTask.cancel(true);
        // cancel returns false for a task that has already finished, so the footer is hidden only
        // when a load-more was actually stopped.
        if (getMoreDataTask != null && getMoreDataTask.cancel(true))
            pullUpfooterView.setVisibility(View.GONE);
        mGetNewDataTask = new GetNewDataTask(this, slience);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches on a worker thread (fetchPage) and applies the result on the main thread
     * (appendResult).
     */
    private class GetMoreDataTask extends AsyncTask<Integer, Exception, Result> {

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            appendResult(result);
        }

        protected void appendResult(Result result) {
            // Stays true for a null result, a non-array entity or an empty array, all of which
            // mean the end of the list.
            boolean isLeave = true;
            if (result != null && result.entity instanceof JSONArray) {
                JSONArray ja = (JSONArray) result.entity;
                if (ja != null) {
                    try {

                        if (ja.length() > 0) {
                            isLeave = false;
                            mNotices.addAll(Notice.parse(ja));
                            // The page advances only after a non-empty page has been appended, so
                            // a failed request retries the same page.
                            ++mPage;
                            mNoticeAdapter.notifyDataSetChanged();
                            isLoading = true;
                            finish_load.setVisibility(View.GONE);
                            upLoading.setVisibility(View.VISIBLE);
                            pullUpfooterView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            if (isLeave) {
                // End-of-list state: the footer shows the finished view, and isLoading false
                // blocks further loads until the next refresh.
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
            }
            // Resets the pull-to-refresh header state.
            mprlNotice.onRefreshComplete();
        }

        protected Result fetchPage(Integer... params) {
            Result result = null;
            try {
                // Asks for the page after the last one loaded; mPage and keyword are read on the
                // worker thread.
                result = ApiClient.getNotices(getApp(), keyword, mPage + 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Reloads page 1 and replaces the whole list. The silent flag chooses whether the loading view
     * is shown and whether the fetch is delayed.
     */
    private class GetNewDataTask extends AsyncTask<Integer, Exception, Result> {
        boolean silent;

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchNotices(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            applyResult(result);
        }

        public GetNewDataTask(Context context, boolean slience) {
            silent = slience;
        }

        @Override
        protected void onPreExecute() {
            // The loading view shown here is hidden again in applyResult.
            if (!silent) {
                mprlNotice.setVisibility(View.GONE);
                findViewById(R.id.is_getting).setVisibility(View.VISIBLE);
            }
        }

        protected void applyResult(Result result) {
            // The list is cleared first, so a null result or an unhandled code leaves it empty.
            mNotices.clear();

            if (result != null && result.entity != null) {
                findViewById(R.id.webview_error).setVisibility(View.GONE);
                // Code "20005" makes no_class_notice the empty view. Code "32004" with an array
                // fills the list; any other code leaves the list empty and keeps the previous
                // empty view.
                if (result.getCode().equals("20005")) {
                    mNoticeAdapter.notifyDataSetChanged();
                    mprlNotice.setEmptyView(no_class_notice);
                }
                if (result.getCode().equals("32004")) {
                    try {
                        if (result.entity instanceof JSONArray) {
                            no_class_notice.setVisibility(View.GONE);
                            JSONArray ja = (JSONArray) result.entity;
                            List<?> list = Notice.parse(ja);
                            mNotices.addAll((Collection<? extends Notice>) list);
                            mNoticeAdapter.notifyDataSetChanged();

                            // An empty array for code "32004" switches the empty view to the
                            // no-search view.
                            if (list.size() == 0) {
                                mprlNotice.setEmptyView(no_search_notice);
                            }
                        }
                    } catch (Exception e) {
                        showErrorView();
                        e.printStackTrace();
                    }
                }
            }
            mprlNotice.setVisibility(View.VISIBLE);
            mprlNotice.onRefreshComplete();
            // A silent refresh never showed the loading view, so it is hidden only when visible.
            if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE) {
                findViewById(R.id.is_getting).setVisibility(View.GONE);
            }

            mNoticeAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            // Receives the exception published by fetchNotices and shows the error view on the
            // main thread. applyResult then runs with a null result.
            if (values != null && values.length > 0
                    && values[0] instanceof Exception) {
                values[0].printStackTrace();
                showErrorView();
            }
        }

        protected Result fetchNotices(Integer... params) {
            Result result = null;
            try {
                // Resets paging before the request, so a later load-more continues from page 2.
                mPage = 1;
                if (silent)
                    Thread.sleep(2000);
                result = ApiClient.getNotices(getApp(), keyword, mPage);

            } catch (Exception e) {
                // publishProgress hands the exception to onProgressUpdate on the main thread.
                publishProgress(e);
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Hides the list and the loading view and shows the error layout. Its reload button hides the
     * layout again and does a non-silent refresh; the click listener is replaced on every call.
     */
    private void showErrorView() {
        mprlNotice.setVisibility(View.GONE);
        findViewById(R.id.is_getting).setVisibility(View.GONE);
        findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
        findViewById(R.id.webview_error)
                .findViewById(R.id.btn_reload)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.webview_error).setVisibility(
                                View.GONE);
                        refresh(false);
                    }
                });
    }

    // 发布公告
    public void publish(View view) {
        // Network types 2 or 3 ask for confirmation before opening PostNotice. Type 1 opens it
        // directly, and any other value does nothing.
        if (getApp().getNetworkType() == 2 || getApp().getNetworkType() == 3) {
            alert = null;
            builder = new AlertDialog.Builder(this);
            alert = builder.setIcon(R.drawable.icon_logo).setTitle("网络状态：")
                    .setMessage("当前网络为非wifi网络，是否继续？")
                    .setNegativeButton(
                            "取消",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Uses the alert field because the listener is built before
                                    // create() returns the dialog.
                                    alert.dismiss();
                                }
                            })
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent i = new Intent(NoticeActivity.this,
                                            PostNotice.class);
                                    startActivity(i);
                                }
                            }).create();
            alert.show();
        } else if (getApp().getNetworkType() == 1) {
            startActivity(new Intent(NoticeActivity.this, PostNotice.class));
        }
    }

    private void hideKeyboard() {
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // The focused view supplies the window token for hiding the soft keyboard.
        imm.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A publish that ended OK reloads the list from page 1.
        if (REQUEST_CODE_PUBLISH == requestCode && resultCode == RESULT_OK) {
            needRefresh = true;
            refresh(false);
        } else if (REQUEST_CODE_DETAIL == requestCode && resultCode == RESULT_OK
                && data.getBooleanExtra("remove", false)) {
            needRefresh = true;
            Notice n = null;
            for (Notice o : mNotices) {
                // equals is called on the extra, so an "id" extra must be present whenever
                // "remove" is true. The loop keeps the last match, and only one notice is removed.
                if (data.getStringExtra("id").equals(o.getNoticeId())) {
                    n = o;
                }
            }
            if (n != null)
                mNotices.remove(n);
            mNoticeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void connectNet() {
        netState = true;
        if (ivUpLoad1 != null) {
            ivUpLoad1.setImageResource(R.drawable.upload_list1);
        }
    }

    @Override
    public void disconnectNet() {
        // With pending batches, shows the disconnected icon and hides the animated one. With none,
        // only netState changes, and the next tick posts code 5.
        netState = false;
        if (ivUpLoad != null && ivUpLoad1 != null && getCurrentUser() != null
                && getCurrentUser().getUserId() != null) {
            int size = uploadBatchDao.getUpLoadBatchs(getCurrentUser().getUserId()).size();

            if (size > 0) {
                Log.e("网络连接断开", "网络连接断开");
                ivUpLoad1.setImageResource(R.drawable.upload_list2);
                ivUpLoad.setVisibility(View.GONE);// 不显示
            }
        }
    }

    @Override
    public void finished() {
        Log.e("公告上传完毕", "刷新界面");
        refresh(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called, and the key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

}
