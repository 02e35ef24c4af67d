/*
 * Lists enrolment applications under three tabs, where the tab position plus one is the review
 * type sent to the server. GetStudentEnrollTask loads page 1 of the current type into the shared
 * studentList, clearing it first. GetMoreDataTask appends later pages when scrolling stops with
 * the footer row on screen. mPage records the last page loaded, and isLoading gates further page
 * requests: it turns false once a page is empty or fails. The adapter binds each EnrollChildBean
 * to a row, and the row's detail link opens EnrollHistoryDetailActivity with that child's id.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 招生信息列表
 */
public class EnrollInfoActivity extends BaseActivity {
    /**
     * Shown by the pull-to-refresh list whenever the adapter has no rows.
     */
    private View emptyView;
    /**
     * This is the same list object the adapter reads, so every change must be followed by
     * notifyDataSetChanged on the main thread.
     */
    List<EnrollChildBean> studentList = new ArrayList<>();
    StudentListViewAdapter mAdapter;

    TabLayout tabLayout;
    PullToRefreshListView mStudentListView;
    /**
     * The current first-page task; a tab change replaces it, and refresh checks its status before
     * starting another.
     */
    GetStudentEnrollTask mGetDatasTask;

    /**
     * At most one next-page task runs at a time, and each first-page load cancels it in
     * onPreExecute.
     */
    private GetMoreDataTask getMoreDataTask;
    /**
     * True while further pages may be requested. Each first-page load and each non-empty page set
     * it; an empty or failed page clears it.
     */
    private boolean isLoading = false;
    private ListView listView;
    private View pullUpfooterView;
    /**
     * Number of the last page appended; next-page requests ask for mPage + 1. Example: after page
     * 1, a scroll to the end asks for page 2, and a non-empty reply makes mPage 2.
     */
    private int mPage = 1;
    /**
     * finish_load and upLoading are the footer's two states, end reached and loading, and exactly
     * one of them is made visible at a time.
     */
    private View finish_load;
    private View upLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_info);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("待审核"));
        tabLayout.addTab(tabLayout.newTab().setText("通过"));
        tabLayout.addTab(tabLayout.newTab().setText("驳回"));
        mStudentListView = (PullToRefreshListView) findViewById(R.id.studentListView);
        emptyView = findViewById(R.id.emptyView);
        listView = mStudentListView.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Only pull-down refresh is enabled; paging is driven by the scroll listener and the
        // footer, not by a pull-up gesture.
        mStudentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        // The footer is added before the adapter is set and starts hidden; it still counts in the
        // list's item count while gone.
        listView.addFooterView(pullUpfooterView);
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checks only when scrolling stops. getCount includes the footer, so with n rows
                // the test passes once position n, the footer, is visible.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        // Nothing is fetched after the end was reached or a page failed, until a
                        // first-page load sets isLoading again.
                        if (isLoading) {
                            pullUpfooterView.setVisibility(View.VISIBLE);
                            finish_load.setVisibility(View.GONE);
                            upLoading.setVisibility(View.VISIBLE);
                            // A new task is created each time because an AsyncTask instance runs
                            // only once; none is started while one is running, so two requests
                            // never ask for the same page.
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

        String refreshLabelMore = getString(R.string.refresh_more);
        mStudentListView.setRefreshingLabel(refreshLabelMore, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mStudentListView.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        // A pull-down reloads page 1 of the currently selected type.
        mStudentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(true);
            }
        });

        mStudentListView.setEmptyView(emptyView);
        mAdapter = new StudentListViewAdapter(this, studentList);
        mStudentListView.setAdapter(mAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions 0, 1 and 2 become types 1, 2 and 3, the same values the adapter
                // maps to 待审核, 通过 and 驳回.
                int position = tab.getPosition();
                type = position + 1;
                // Any earlier first-page task is cancelled and replaced, so switching tabs is never
                // blocked by a running refresh and an older type cannot overwrite the list.
                if (mGetDatasTask != null) {
                    mGetDatasTask.cancel(true);
                }
                mGetDatasTask = new GetStudentEnrollTask();
                mGetDatasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // type starts at 1 for the first tab, so this call performs the initial load of pending
        // entries.
        refresh(true);
    }

    /**
     * Starts a first-page load only if none exists or the last one finished. A pull made during a
     * load is absorbed by the running task, whose onPostExecute ends the refresh animation.
     */
    private void refresh(boolean refresh) {
        isLoading = true;
        if (mGetDatasTask == null || mGetDatasTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetDatasTask = new GetStudentEnrollTask();
            mGetDatasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 搜索学生信息（学校）
     */
    public void searchClick(View view) {
        Intent intent = new Intent(this, SearchStudentBySchoolActivity.class);
        startActivity(intent);
    }

    public void back(View view) {
        this.finish();
    }

    /**
     * 联网获取学生报名列表
     * 根据type的值进行分类，代表不同的类型
     */
    private int type = 1;

    /**
     * Loads page 1 of the current type and replaces the whole list with it.
     */
    private class GetStudentEnrollTask extends AsyncTask<String, Void, Result> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing before the request removes the previous tab's rows while the new type is
            // loading; the paging starts again from this first page.
            if (getMoreDataTask != null) {
                getMoreDataTask.cancel(true);
            }
            pullUpfooterView.setVisibility(View.GONE);
            studentList.clear();
            mPage = 1;
            isLoading = true;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                result = ApiClient.getRecruitEnrols(getApp(), "", type, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            showEnrols(result);
        }

        /**
         * A null result or null entity is reported as a network error, and any other code shows
         * the server message; in both cases the list stays as onPreExecute emptied it.
         */
        protected void showEnrols(Result result) {
            if (result != null && result.entity != null) {
                if (result.getCode().equals("20004")) {
                    try {
                        // Cleared again so the list holds only this response's rows; a parse
                        // failure leaves it empty.
                        studentList.clear();
                        JSONArray jsonArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        List<EnrollChildBean> enrollChildBeens = gson.fromJson(jsonArray.toString(), new TypeToken<List<EnrollChildBean>>() {
                        }.getType());
                        studentList.addAll(enrollChildBeens);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(EnrollInfoActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EnrollInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
            // Called after every outcome so the pull-down indicator stops spinning.
            mStudentListView.onRefreshComplete();
        }
    }

    /**
     * Reads the activity's studentList by reference; positions index straight into that list and
     * also serve as item ids.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final EnrollChildBean child = studentList.get(position);
            ViewHolder holder;

            // Each row is inflated once and then reused, with the ViewHolder kept in its tag to
            // avoid repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.enroll_history_item, null);

                holder.childName = (TextView) convertView.findViewById(R.id.tvChildName);
                holder.genderAge = (TextView) convertView.findViewById(R.id.tvGenderAge);
                holder.enrollDate = (TextView) convertView.findViewById(R.id.tvEnrollDate);
                holder.state = (TextView) convertView.findViewById(R.id.tvState);
                holder.birthday = (TextView) convertView.findViewById(R.id.tvBirthday);
                holder.idNum = (TextView) convertView.findViewById(R.id.tvIDNum);
                holder.area = (TextView) convertView.findViewById(R.id.tvArea);
                holder.address = (TextView) convertView.findViewById(R.id.tvAddress);
                holder.applySchool = (TextView) convertView.findViewById(R.id.tvApplySchool);
                holder.category = (TextView) convertView.findViewById(R.id.tvCategory);
                holder.remark = (TextView) convertView.findViewById(R.id.tvRemark);
                holder.detail = (TextView) convertView.findViewById(R.id.tvDetail);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.childName.setText(child.getChild_name());
            holder.genderAge.setText(child.getGender() + " / " + child.getAge() + "岁");
            holder.enrollDate.setText(child.getApply_time() + "  申请");
            holder.birthday.setText(child.getBirthday());
            holder.idNum.setText(child.getCard_no());
            holder.area.setText(child.getSchool_area());
            holder.address.setText(child.getHome_address());
            holder.applySchool.setText(child.getSchool_name());
            holder.category.setText(child.getSchool_type());
            holder.remark.setText(child.getRemarks());

            // Sets the state label and colour per review type, using the same mapping as the
            // detail screen.
            switch (child.getType()) {
                case 1:
                    holder.state.setText("待审核");
                    holder.state.setTextColor(Color.parseColor("#999999"));
                    break;
                case 2:
                    holder.state.setText("通过");
                    holder.state.setTextColor(getResources().getColor(R.color.grass_green));
                    break;
                case 3:
                    holder.state.setText("驳回");
                    holder.state.setTextColor(getResources().getColor(R.color.red));
                    break;
            }

            // The listener is replaced on every bind, so a recycled row opens the record of the
            // child it now shows.
            holder.detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EnrollInfoActivity.this, EnrollHistoryDetailActivity.class);
                    intent.putExtra("child_id", child.getChild_id());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView childName;
            TextView genderAge;
            TextView enrollDate;
            TextView state;
            TextView birthday;
            TextView idNum;
            TextView area;
            TextView address;
            TextView applySchool;
            TextView category;
            TextView remark;
            TextView detail;
        }
    }

    /**
     * Fetches the page after mPage for the current type and appends it; the Integer params are
     * never read.
     */
    public class GetMoreDataTask extends AsyncTask<Integer, Void, Result> {

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchNextPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            appendPage(result);
        }

        protected Result fetchNextPage(Integer... params) {
            Result result = null;
            try {
                // mPage is read here on the worker thread and is only incremented in appendPage,
                // on the main thread, after a non-empty reply.
                result = ApiClient.getRecruitEnrols(getApp(), "", type, (mPage + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void appendPage(Result result) {
            super.onPostExecute(result);
            if (result != null && result.entity != null) {
                // The next page of the current tab's type; success is "20004", as for page 1.
                if (result.getCode().equals("20004")) {
                    try {
                        JSONArray jsonArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        List<EnrollChildBean> list = gson.fromJson(jsonArray.toString(), new TypeToken<List<EnrollChildBean>>() {
                        }.getType());
                        // A null list changes nothing, so the footer keeps the loading view that
                        // the scroll listener showed.
                        if (list != null) {
                            // A non-empty page is appended and mPage advances. isLoading stays
                            // true, so the next scroll to the end asks for the following page.
                            if (list.size() > 0) {
                                studentList.addAll(list);
                                mPage++;
                                mAdapter.notifyDataSetChanged();
                                isLoading = true;
                                finish_load.setVisibility(View.GONE);
                                upLoading.setVisibility(View.VISIBLE);
                                pullUpfooterView.setVisibility(View.GONE);
                            } else {
                                // An empty page marks the end: clearing isLoading stops the scroll
                                // listener, and the footer shows finish_load instead of the
                                // loading view.
                                isLoading = false;
                                finish_load.setVisibility(View.VISIBLE);
                                upLoading.setVisibility(View.GONE);
                                pullUpfooterView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse error, a non-success code or a missing result each end paging
                        // the same way as an empty page, until a first-page load resets it.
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
                    Toast.makeText(EnrollInfoActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
                Toast.makeText(EnrollInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
            // Ends any pull-down animation as well, whichever branch ran.
            mStudentListView.onRefreshComplete();
        }
    }
}
