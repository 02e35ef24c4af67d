/*
 * Lets the user search enrollment records by keyword and keeps a stored history of past keywords
 * under PREF_NAME through ListDataSave. A GetSearchTask fetches page 1 in the background, replaces
 * searchList, saves the keyword and swaps the history panel for the pull-to-refresh results list.
 * Scrolling to the bottom starts a GetMoreDataTask for page mPage + 1, which appends to the same
 * searchList. The tasks and listeners share text (the current keyword), mPage, isLoading and
 * getMoreDataTask. A first search must succeed before more pages load, because only it creates
 * mSearchAdapter.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.EnrollChildBean;
import com.elneto.bureau.utils.ListDataSave;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 按学校搜索学生
 */
public class SearchStudentBySchoolActivity extends BaseActivity {

    private static final String TAG = "SearchSchoolActivity";

    private EditText etSearch; // 搜索框

    private LinearLayout llSearchHistory; // 搜索历史
    private TextView tvClearAll; // 清除所有数据
    private ListView lvSearchHistory; // 搜索历史
    private PullToRefreshListView lvSearch; //搜索结果

    /**
     * Both adapters and the listeners use this same list object, so later code refills it with
     * clear and addAll instead of assigning a new list.
     */
    private List<String> searchHistoryList = new ArrayList<String>(); //搜索历史
    private List<EnrollChildBean> searchList = new ArrayList<EnrollChildBean>();

    private SearchHistoryAdapter mSearchHistoryAdapter;

    private static final String PREF_NAME = "searchStudentBySchool";

    private StudentListViewAdapter mSearchAdapter; // 搜索结果适配器
    private ListView lvSearchListView; // 搜索结果列表
    private View pullUpfooterView; // 上拉刷新尾部显示

    private View finish_load;
    private View upLoading;
    /**
     * True after a non-empty page, which means more pages may exist; the scroll listener fetches
     * more only while it is true. Any empty page, parse failure, error code or network failure
     * sets it false until the next successful search.
     */
    private boolean isLoading = false; // 是否加载

    /**
     * The last page already shown: a search resets it to 1, a more-data request asks for mPage +
     * 1, and it rises only when that page brings records.
     */
    private int mPage = 1; // 获取第几页列表，从1开始

    /**
     * Held so that at most one scroll-triggered request runs at a time, and so that a new search
     * can cancel a pending one.
     */
    private GetMoreDataTask getMoreDataTask; // 获取更多数据的线程
    /**
     * The keyword that refresh and paging reuse; it is set by the search button and by history
     * clicks, and cleared when the box is emptied.
     */
    private String text = ""; // 搜索数据
    private View no_class_notice; // 没有搜索到
    private View no_search_notice; // 没有搜索记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_school);
        etSearch = (EditText) findViewById(R.id.etSearch);
        lvSearch = (PullToRefreshListView) findViewById(R.id.lvSearch);
        llSearchHistory = (LinearLayout) findViewById(R.id.llSearchHistory);
        tvClearAll = (TextView) findViewById(R.id.tvClearAll);
        lvSearchHistory = (ListView) findViewById(R.id.lvSearchHistory);
        no_class_notice = findViewById(R.id.no_class_notice);
        //获取搜索历史
        ListDataSave dataSave = new ListDataSave(this, PREF_NAME);
        // The adapter below wraps this exact list, so later edits to searchHistoryList show up
        // after notifyDataSetChanged.
        searchHistoryList = dataSave.getDataList();
        mSearchHistoryAdapter = new SearchHistoryAdapter(this, searchHistoryList);
        lvSearchHistory.setAdapter(mSearchHistoryAdapter);


        // 设置基本属性
        lvSearchListView = lvSearch.getRefreshableView();
        // Pulling down from the top re-runs the search for the current keyword.
        lvSearch.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvSearch.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no keyword there is nothing to reload, so the refresh is only marked
                // complete to stop the spinner.
                if (!TextUtils.isEmpty(text)) {
                    GetSearchTask refreshTask = new GetSearchTask(text);
                    refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    lvSearch.onRefreshComplete();
                }
            }
        });

        // 设置底部视图，初始为隐藏，只有当上拉刷新的时候才显示
        pullUpfooterView = LayoutInflater.from(this).inflate(
                R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView
                .findViewById(R.id.xlistview_footer_content);
        // The footer is added once and hidden; the paging code shows it as a loading row or as a
        // no-more-data row.
        lvSearchListView.addFooterView(pullUpfooterView);
        pullUpfooterView.setVisibility(View.GONE);

        // 滚动监听
        lvSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动到最底部上拉获取更多
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && isLoading) {
                    pullUpfooterView.setVisibility(View.VISIBLE);
                    finish_load.setVisibility(View.GONE);
                    upLoading.setVisibility(View.VISIBLE);

                    // A new task starts only when none exists or the previous one has stopped
                    // running. Flinging to the bottom twice therefore cannot request the same page
                    // twice.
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

        // 刷新
        String refreshMoreString = getString(R.string.refresh_more);
        lvSearch.setRefreshingLabel(refreshMoreString,
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        lvSearch.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        //清除搜索记录
        tvClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory list, the history view and the stored data are all emptied, so the
                // history stays cleared after a restart.
                searchHistoryList.clear();
                mSearchHistoryAdapter.notifyDataSetChanged();
                ListDataSave dataSave = new ListDataSave(SearchStudentBySchoolActivity.this, PREF_NAME);
                dataSave.clear();
            }
        });

        //搜索历史点击
        lvSearchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the box to a non-empty keyword leaves the text watcher's empty branch
                // untouched, so the history panel stays visible until the search result arrives.
                etSearch.setText(searchHistoryList.get(position));
                text = searchHistoryList.get(position);
                GetSearchTask getSearchTask = new GetSearchTask(searchHistoryList.get(position));
                getSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchValue = s.toString();
                // Emptying the box returns to the history view. The list is reloaded from storage
                // because successful searches save keywords there without adding them to
                // searchHistoryList.
                if (searchValue == null || searchValue.trim().equals("")) { // 搜索内容为空
                    text = "";
                    llSearchHistory.setVisibility(View.VISIBLE);
                    lvSearch.setVisibility(View.GONE);
                    searchHistoryList.clear();
                    ListDataSave dataSave = new ListDataSave(SearchStudentBySchoolActivity.this, PREF_NAME);
                    List<String> searchData = dataSave.getDataList();
                    searchHistoryList.addAll(searchData);
                    mSearchHistoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /*
     * 返回
     */
    public void back(View v) {
        finish();
    }

    /**
     * 搜索
     */
    public void searchClick(View view) {
        // The keyword is trimmed and stored even when empty; an empty keyword starts no search and
        // leaves refresh and paging idle.
        text = etSearch.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            GetSearchTask getSearchTask = new GetSearchTask(text);
            getSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the next page of results for the current keyword and appends it to searchList.
     */
    public class GetMoreDataTask extends
            AsyncTask<Integer, Integer, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return requestMoreData(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            applyMoreData(result);
        }

        protected Result requestMoreData(Integer... params) {
            Result mResult = null;
            try {
                // The fields text and mPage are read on the worker thread. For example, after a
                // search mPage is 1, so this asks for page 2; if that page has records mPage
                // becomes 2, and the next scroll asks for page 3.
                mResult = ApiClient.getRecruitEnrols(getApp(), text, 0, mPage + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mResult;
        }

        @SuppressWarnings("unchecked")
        protected void applyMoreData(Result result) {
            super.onPostExecute(result);
            // A failed call or a body without entity switches the footer to its end state and
            // stops further paging, with a network-error toast.
            if (result == null || result.entity == null) {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
                Toast.makeText(SearchStudentBySchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            } else {
                // Only a result whose code equals "20004" is parsed; any other code shows the
                // server's message and also stops paging.
                if (result.getCode().equals("20004")) {
                    try {
                        // A non-array entity throws a ClassCastException here; the catch below
                        // treats it like the end of the list.
                        JSONArray jsonArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<List<EnrollChildBean>>() {
                        }.getType();
                        List<EnrollChildBean> data = gson.fromJson(jsonArray.toString(), type);
                        if (data != null) {
                            // A non-empty page is appended and the footer is hidden again. An
                            // empty page means there is nothing further, so the footer stays
                            // visible showing finish_load.
                            if (data.size() > 0) {
                                searchList.addAll(data);
                                mPage++;
                                mSearchAdapter.notifyDataSetChanged();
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
                    Toast.makeText(SearchStudentBySchoolActivity.this, result.getMessage(),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

            // Called on every path so that a pull gesture in progress always stops its spinner.
            lvSearch.onRefreshComplete();
        }
    }

    /**
     * Binds each EnrollChildBean to an enroll_history_item row with a view holder. The activity
     * passes searchList itself, so appends and clears show after notifyDataSetChanged.
     */
    private class StudentListViewAdapter extends BaseAdapter {
        private Context mContext;
        private List<EnrollChildBean> studentList;

        public StudentListViewAdapter(Context context, List<EnrollChildBean> studentList) {
            this.mContext = context;
            this.studentList = studentList;
        }

        @Override
        public int getCount() {
            return studentList.size();
        }

        @Override
        public Object getItem(int position) {
            return studentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            EnrollChildBean studentBean = studentList.get(position);
            // New rows inflate the layout and cache their TextViews in the tag; recycled rows
            // reuse the cached holder and skip the lookups.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.enroll_history_item, null);
                vh.childName = (TextView) convertView.findViewById(R.id.tvChildName);
                vh.genderAge = (TextView) convertView.findViewById(R.id.tvGenderAge);
                vh.enrollDate = (TextView) convertView.findViewById(R.id.tvEnrollDate);
                vh.state = (TextView) convertView.findViewById(R.id.tvState);
                vh.birthday = (TextView) convertView.findViewById(R.id.tvBirthday);
                vh.idNum = (TextView) convertView.findViewById(R.id.tvIDNum);
                vh.area = (TextView) convertView.findViewById(R.id.tvArea);
                vh.address = (TextView) convertView.findViewById(R.id.tvAddress);
                vh.applySchool = (TextView) convertView.findViewById(R.id.tvApplySchool);
                vh.category = (TextView) convertView.findViewById(R.id.tvCategory);
                vh.remark = (TextView) convertView.findViewById(R.id.tvRemark);
                vh.detail = (TextView) convertView.findViewById(R.id.tvDetail);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.childName.setText(studentBean.getChild_name());
            vh.genderAge.setText(studentBean.getGender() + " / " + studentBean.getAge() + "岁");
            vh.enrollDate.setText(studentBean.getApply_time() + "  申请");
            vh.birthday.setText(studentBean.getApply_time());
            vh.idNum.setText(studentBean.getCard_no());
            vh.area.setText(studentBean.getSchool_area());
            vh.address.setText(studentBean.getHome_address());
            vh.applySchool.setText(studentBean.getSchool_name());
            vh.category.setText(studentBean.getHome_type());
            vh.remark.setText(studentBean.getRemarks());

            // The listener is set again on every bind, so a recycled row opens the child now at
            // its position, not the one it showed before.
            vh.detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchStudentBySchoolActivity.this, EnrollHistoryDetailActivity.class);
                    // searchList is the same list this adapter reads, so the position picks the
                    // bean shown in this row.
                    intent.putExtra("child_id", searchList.get(position).getChild_id());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView childName, genderAge, enrollDate, state, birthday, idNum, area, address, applySchool, category, remark, detail;
        }
    }

    /**
     * 按关键字搜索报名记录
     */
    private class GetSearchTask extends AsyncTask<String, Integer, Result> {
        private String keyword;

        public GetSearchTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected Result doInBackground(String... params) {
            return requestSearch(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            applySearchResult(result);
        }

        protected Result requestSearch(String... params) {
            Result mResult = null;
            try {
                mResult = ApiClient.getRecruitEnrols(getApp(), keyword, 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mResult;
        }

        // 搜索结果
        protected void applySearchResult(Result result) {
            if (result != null) {
                // A null entity with the matching code is treated like an error code: the toast
                // shows the result's message and the view stays as it was.
                if (result.getCode().equals("20004") && result.entity != null) {
                    // cancel(false) does not interrupt the request, but a cancelled AsyncTask
                    // skips onPostExecute. A page from the old keyword therefore is never appended
                    // to the new results.
                    if (getMoreDataTask != null) {
                        getMoreDataTask.cancel(false);
                        getMoreDataTask = null;
                    }
                    try {
                        // The list is cleared before parsing, so a parse failure leaves an empty
                        // result list, and the empty view, rather than the previous keyword's
                        // rows.
                        searchList.clear();
                        JSONArray jsonArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<List<EnrollChildBean>>() {
                        }.getType();
                        List<EnrollChildBean> data = gson.fromJson(jsonArray.toString(), type);
                        if (data != null) {
                            if (data.size() > 0) {
                                searchList.addAll(data);
                                mPage = 1;
                                mSearchHistoryAdapter.notifyDataSetChanged();
                                // Page 1 had records, so paging is enabled; with zero records the
                                // footer shows finish_load and the scroll listener stays idle.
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
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //保存搜索历史
                    ListDataSave dataSave = new ListDataSave(SearchStudentBySchoolActivity.this, PREF_NAME);
                    // The keyword is saved whenever the server answers with the expected code,
                    // even if it found no records.
                    dataSave.setSaveItem(keyword);
                    llSearchHistory.setVisibility(View.GONE);
                    lvSearch.setVisibility(View.VISIBLE);
                    // 展示搜索结果
                    mSearchAdapter = new StudentListViewAdapter(SearchStudentBySchoolActivity.this, searchList);
                    lvSearch.setAdapter(mSearchAdapter);
                    lvSearch.setEmptyView(no_class_notice);
                } else {
                    Toast.makeText(SearchStudentBySchoolActivity.this, result.getMessage(),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                // With no result at all, nothing is saved and the history or results view stays as
                // it was.
                Toast.makeText(SearchStudentBySchoolActivity.this, R.string.net_error,
                        Toast.LENGTH_SHORT)
                        .show();
            }
            lvSearch.onRefreshComplete();
        }
    }

    /**
     * Shows stored keywords as search_history_item rows, each with a button that deletes that
     * keyword from both memory and storage.
     */
    private class SearchHistoryAdapter extends BaseAdapter {

        private Context mContext;
        private List<String> schooles;

        public SearchHistoryAdapter(Context context, List<String> schooles) {
            this.mContext = context;
            this.schooles = schooles;
        }

        @Override
        public int getCount() {
            return schooles.size();
        }

        @Override
        public Object getItem(int position) {
            return schooles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            Holder holder;
            // Captured as final so the delete button removes the keyword this row showed when it
            // was bound.
            final String school = schooles.get(position);
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.search_history_item, null);
                holder.schoolName = (TextView) convertView.findViewById(R.id.tvSchoolName);
                holder.clearButton = (ImageView) convertView.findViewById(R.id.clear);
                holder.enrollLayout = (RelativeLayout) convertView.findViewById(R.id.llEnroll);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.schoolName.setText(school);
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchHistoryList != null && searchHistoryList.size() > 0) {
                        // remove(Object) deletes the first equal string; the whole remaining list
                        // is then written back, replacing the stored history.
                        searchHistoryList.remove(school);
                        mSearchHistoryAdapter.notifyDataSetChanged();
                        ListDataSave dataSave = new ListDataSave(SearchStudentBySchoolActivity.this, PREF_NAME);
                        dataSave.setDataList(searchHistoryList);
                    }
                }
            });
            return convertView;
        }

        class Holder {
            TextView schoolName;
            ImageView clearButton;
            RelativeLayout enrollLayout;
        }
    }
}
