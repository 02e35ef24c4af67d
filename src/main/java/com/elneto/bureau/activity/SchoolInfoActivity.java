/*
 * Shows a searchable, pull-to-refresh list of schools for one of three sections, picked by the
 * intent's "type" extra, and opens a per-school detail screen on tap. refresh starts a
 * GetNewDataTask, which resets page to 1 and replaces the shared schools list. Scrolling to the
 * bottom starts a GetMoreDataTask, which requests page + 1 and appends to that list. Both tasks
 * share schools, page and isLoading with the activity, and refresh cancels any running task first;
 * a cancelled AsyncTask skips onPostExecute, so its result never reaches the list. EventBus String
 * events clear the unread mark of the school with the matching id.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.elneto.bureau.bean.School;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * The type read in onCreate picks the title, the request's type argument and the activity opened
 * on item click.
 */
public class SchoolInfoActivity extends BaseActivity {

    private TextView titleName;
    private PullToRefreshListView schoolList;
    private LinearLayout llError;
    private RelativeLayout rlGetting;
    private EditText etSearch;
    private TextView searchBtn;

    private SchoolInfoAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so the tasks and the event handler change
     * it in place and then call notifyDataSetChanged.
     */
    private List<School> schools;

    /**
     * Trimmed text from the search box, sent with every page request; it is reset to empty when
     * the box is cleared.
     */
    private String searchChar = "";
    private ListView listView;
    /**
     * 1 and 2 pick two of the sections and any other value picks the third; it defaults to 1 when
     * the extra is absent.
     */
    private int type;
    private View no_search_notice;
    private View no_class_notice;
    /**
     * Number of the last page merged into the list: a refresh sets it to 1, and a load-more raises
     * it only after a non-empty page arrives.
     */
    private int page;
    private View pullUpfooterView;
    private GetMoreDataTask getMoreDataTask;
    /**
     * True while another page may still be requested. refresh sets it, and an empty, failed or
     * malformed load-more result clears it, which stops scroll-triggered paging until the next
     * refresh.
     */
    private boolean isLoading = false;
    private View upLoading;
    private View finish_load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_info);
        // Registration must pair with the unregister in onDestroy, or events would keep reaching a
        // finished activity.
        EventBus.getDefault().register(this);
        type = getIntent().getIntExtra("type", 1);
        findViews();
        initView();
    }

    private void findViews() {
        titleName = (TextView) findViewById(R.id.titleName);
        schoolList = (PullToRefreshListView) findViewById(R.id.schoolinfo_list);
        llError = (LinearLayout) findViewById(R.id.webview_error);
        rlGetting = (RelativeLayout) findViewById(R.id.getting);
        etSearch = (EditText) findViewById(R.id.etSearch);
        searchBtn = (TextView) findViewById(R.id.searchBtn);
        no_class_notice = findViewById(R.id.no_class_notice);
        no_search_notice = findViewById(R.id.no_search_notice);
    }

    private void initView() {
        if (type == 1)
            titleName.setText("园区公告");
        else if (type == 2)
            titleName.setText("园区相册");
        else
            titleName.setText("舆情监控");
        listView = schoolList.getRefreshableView();
        // Only pulling from the top triggers a refresh; further pages are loaded by the scroll
        // listener below.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        schoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        // The footer is added once here and only toggled afterwards: it shows a spinner while a
        // page loads and a finished notice once paging has stopped.
        listView.addFooterView(pullUpfooterView);
        pullUpfooterView.setVisibility(View.GONE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging starts only when scrolling has stopped with the last row showing,
                // counting header and footer rows in getCount, and more pages are still expected.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1 && isLoading) {
                    pullUpfooterView.setVisibility(View.VISIBLE);
                    finish_load.setVisibility(View.GONE);
                    upLoading.setVisibility(View.VISIBLE);

                    // A refresh in flight is left to finish, and no further page is requested
                    // until it has replaced the list.
                    if (mGetNewDataTask != null
                            && mGetNewDataTask.getStatus() == AsyncTask.Status.RUNNING) {
                        Log.e("onScrollStateChanged: ", "onScrollStateChanged-->skip");
                        pullUpfooterView.setVisibility(View.GONE);
                        return;
                    }

                    // At most one page request runs at a time; two in parallel would both ask for
                    // page + 1 and append the same rows twice.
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
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        String label = getString(R.string.refresh_more);
        schoolList.setRefreshingLabel(label, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        schoolList.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        schoolList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // true marks a user pull: the task waits 2000 ms and leaves the full-screen
                // loading overlay hidden, since the pull header already shows progress.
                refresh(true);
            }
        });

        schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is position - 1 because of the list's header row. A tap on the
                // footer falls past the data and is ignored; for example, with 3 schools the
                // footer is at position 4, 4 - 1 = 3 >= 3, so the click returns.
                if (position - 1 >= schools.size())
                    return;
                Intent intent = null;
                if (type == 1)
                    intent = new Intent(SchoolInfoActivity.this, SchoolNoticeActivity.class);
                else if (type == 2)
                    intent = new Intent(SchoolInfoActivity.this, AlbumActivity.class);
                else {
                    intent = new Intent(SchoolInfoActivity.this, WatchDogActivity.class);
                    // Only the third section's screen gets the item's count as "num".
                    intent.putExtra("num", schools.get(position - 1).getInfoNum());
                }
                intent.putExtra("schoolId", schools.get(position - 1).getSchool_id());
                intent.putExtra("schoolName", schools.get(position - 1).getName());
                startActivity(intent);
            }
        });

        schools = new ArrayList<School>();
        adapter = new SchoolInfoAdapter(SchoolInfoActivity.this, schools);
        schoolList.setAdapter(adapter);

        // Runs after the adapter is set, because handleResult fills the list the adapter already
        // holds.
        refresh(false);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                searchChar = etSearch.getText().toString().trim();
                // A new search restarts from page 1 through refresh rather than appending to the
                // current results.
                refresh(false);
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box, by typing or deleting, drops the filter and reloads at once;
                // non-empty edits wait for the search button.
                if (TextUtils.isEmpty(s)) {
                    searchChar = "";
                    refresh(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The newest refresh task. refresh and onDestroy cancel it, and the scroll listener checks it
     * so paging does not run alongside a refresh.
     */
    GetNewDataTask mGetNewDataTask;

    /**
     * Cancels both task kinds, then sets isLoading so paging can resume against the new list.
     */
    public void refresh(boolean isUpDataByser) {
        if (getMoreDataTask != null && getMoreDataTask.getStatus() == AsyncTask.Status.RUNNING)
            getMoreDataTask.cancel(true);
        if (mGetNewDataTask != null && mGetNewDataTask.getStatus() == AsyncTask.Status.RUNNING)
            mGetNewDataTask.cancel(true);
        isLoading = true;
        mGetNewDataTask = new GetNewDataTask(isUpDataByser);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {

        boolean isUpDataByser;

        public GetNewDataTask(boolean isUpDataByser) {
            this.isUpDataByser = isUpDataByser;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before doInBackground reads it, so the request always asks
            // for page 1.
            page = 1;
            if (!isUpDataByser)
                rlGetting.setVisibility(View.VISIBLE);
        }

        @Override
        protected Result doInBackground(Integer... params) {
            Result info = null;
            try {
                if (isUpDataByser)
                    Thread.sleep(2000);
                // Any thrown exception leaves info null. The error view is then shown twice: from
                // onProgressUpdate and again from handleResult.
                info = ApiClient.getSchoolInfo(getApp(), searchChar, type, page);
            } catch (Exception e) {
                publishProgress(e);
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onProgressUpdate(Object... data) {
            if (data != null && data.length > 0 && data[0] instanceof Exception) {
                Exception e = (Exception) data[0];
                e.printStackTrace();
                setErrorView();
            }
        }

        @Override
        protected void onPostExecute(Result info) {
            handleResult(info);
        }

        protected void handleResult(Result info) {
            // Only code "32001" with a non-null entity fills the list. Any other code clears the
            // list, shows no_class_notice and toasts the server message. A missing result or
            // entity, or an exception while parsing, shows the error view.
            if (info != null && info.entity != null) {
                try {
                    if (info.getCode().equals("32001")) {
                        llError.setVisibility(View.GONE);
                        rlGetting.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        JSONArray jsonArray = (JSONArray) info.entity;
                        if (jsonArray != null) {
                            schools.clear();
                            List<School> list = School.parse(jsonArray);
                            schools.addAll(list);
                            adapter.notifyDataSetChanged();
                            // An empty success page shows no_search_notice as the empty view
                            // instead of the error layout.
                            if (list.size() == 0)
                                listView.setEmptyView(no_search_notice);
                        }
                    } else {
                        schools.clear();
                        adapter.notifyDataSetChanged();
                        listView.setEmptyView(no_class_notice);
                        Toast.makeText(SchoolInfoActivity.this, info.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    schools.clear();
                    adapter.notifyDataSetChanged();
                    setErrorView();
                }
            } else {
                setErrorView();
            }
            // Called on every path so the pull header stops spinning whether the load succeeded or
            // failed.
            schoolList.onRefreshComplete();
        }
    }

    private void setErrorView() {
        listView.setVisibility(View.GONE);
        rlGetting.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        // The click listener is replaced on each call, so repeated errors leave one handler that
        // restarts a non-pull refresh.
        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false);
            }
        });
    }

    /**
     * 关闭键盘事件
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(SchoolInfoActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private class SchoolInfoAdapter extends BaseAdapter {
        private List<School> schools;
        private Context mContext;

        public SchoolInfoAdapter(Context context, List<School> schools) {
            this.mContext = context;
            this.schools = schools;
        }

        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public Object getItem(int position) {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Inflated rows are reused by the list; the Holder stored as the tag saves the
            // findViewById lookups on reuse.
            if (convertView == null) {
                holder = new Holder();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.list_school_info_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvSchoolName);
                holder.numText = (TextView) convertView.findViewById(R.id.numText);
                holder.unReadIcon = (ImageView) convertView.findViewById(R.id.ivUnRead);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            School school = schools.get(position);
            holder.nameText.setText(school.getName());
            // The count is shown with a fixed unit suffix, for example 5 becomes "5条".
            holder.numText.setText(school.getInfoNum() + "条");
            // Both branches set visibility because a reused row keeps the icon state of the school
            // it last showed.
            if (school.isUnRead())
                holder.unReadIcon.setVisibility(View.VISIBLE);
            else
                holder.unReadIcon.setVisibility(View.GONE);
            return convertView;
        }

        private class Holder {
            private TextView nameText;
            private TextView numText;
            private ImageView unReadIcon;
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * Delivered on the main thread, which lets it touch the adapter. Every posted String is
     * matched against the school ids, and each match is marked read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventBus(String schoolId) {
        for (School c : schools) {
            if (c.getSchool_id().equals(schoolId)) {
                c.setUnRead(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a refresh that is still in flight from updating views after the
        // activity is gone.
        if (mGetNewDataTask != null)
            mGetNewDataTask.cancel(true);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        protected void handleResult(Result result) {
            // A null result or a non-array entity counts as the end of paging: the footer shows
            // the finished notice and isLoading is cleared.
            if (result != null && result.entity instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) result.entity;
                if (jsonArray != null) {
                    try {
                        // Example: after a refresh page is 1, so the request asks for page 2; 10
                        // rows arrive, they are appended and page becomes 2. The next scroll asks
                        // for page 3; an empty array clears isLoading and leaves the finished
                        // notice showing.
                        if (jsonArray.length() > 0) {
                            schools.addAll(School.parse(jsonArray));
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
                }
            } else {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
            }
            schoolList.onRefreshComplete();
        }

        /**
         * params is ignored; the request uses the current searchChar, type and page + 1, so a
         * search changed mid-request applies to the next call.
         */
        protected Result fetchPage(Integer... params) {
            Result result = null;
            try {
                result = ApiClient.getSchoolInfo(getApp(), searchChar, type, page + 1);
            } catch (Exception e) {
                // Failures are only logged, and the null result they leave is handled in
                // handleResult as the end of paging.
                e.printStackTrace();
            }
            return result;
        }
    }
}
