/*
 * Shows a pull-to-refresh list of schools fetched page by page from ApiClient, and lets the user
 * switch each school on or off. Page 1 is loaded by GetDatasTask at start, on pull-down and after
 * a school is added; GetMoreDataTask appends the next page when the list is scrolled to its end.
 * Both tasks write into the same schoolList that SchoolListViewAdapter reads, and they coordinate
 * through the shared isLoading flag and the mPage counter. TurnOnOffTask sends the requested state
 * for one school and, on success, updates that row in place. Tapping a row opens the school's
 * student info screen, and a name change returned from there is written back into the matching
 * row.
 */
package com.elneto.bureau.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.elneto.bureau.bean.EnrollSchool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Desc 招生学校
 *
 */
public class EnrollSchoolActivity extends BaseActivity {

    PullToRefreshListView mSchoolListView;
    SchoolListViewAdapter mAdapter;
    /**
     * The same list object is handed to the adapter, so clear and addAll here change what the
     * adapter shows once notifyDataSetChanged is called.
     */
    List<EnrollSchool> schoolList = new ArrayList<EnrollSchool>();
    private GetDatasTask mGetDatasTask;
    private GetMoreDataTask getMoreDataTask;
    /**
     * The footer holds two alternative states: upLoading while a next page is being fetched,
     * finish_load once no further page is expected.
     */
    private View pullUpfooterView, finish_load, upLoading, emptyView;
    /**
     * While true, stopping the scroll at the last position starts a next-page load. It is set by
     * refresh and by a non-empty next page, and cleared by an empty, failed or rejected next page.
     */
    private boolean isLoading = false;
    /**
     * Number of the last page appended. It is reset to 1 before each first-page load, and
     * next-page requests ask for mPage + 1.
     */
    private int mPage = 1;
    private ListView listView;
    ImageView fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_school);
        fab = (ImageView) findViewById(R.id.fab);

        mSchoolListView = (PullToRefreshListView) findViewById(R.id.schoolListView);
        emptyView = findViewById(R.id.emptyView);
        listView = mSchoolListView.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mSchoolListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Inflated with a null parent, so the footer's root layout parameters are not applied from
        // a parent at inflation time.
        pullUpfooterView = LayoutInflater.from(this).inflate(
                R.layout.xlistview_footer, null);

        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        // Added and then hidden, so the footer only takes space once a next-page load or the
        // end-of-list state makes it visible.
        listView.addFooterView(pullUpfooterView);
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The list must be idle with its last position visible, and more pages must be
                // expected, before the footer appears and a load starts.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == (view.getCount() - 1)
                        && isLoading) { // 判断是否停止滚动
                    pullUpfooterView.setVisibility(View.VISIBLE);
                    finish_load.setVisibility(View.GONE);
                    upLoading.setVisibility(View.VISIBLE);

                    // Starts a new task only if none exists or the previous one is no longer
                    // running, so at most one next-page request is in flight.
                    if (getMoreDataTask == null) {
                        getMoreDataTask = new GetMoreDataTask();
                        getMoreDataTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
                        getMoreDataTask = new GetMoreDataTask();
                        getMoreDataTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        String refreshMore = getString(R.string.refresh_more);
        mSchoolListView.setRefreshingLabel(refreshMore,
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mSchoolListView.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        // Pull-down reloads page 1 with refreshing set to true; the refresh spinner is ended by
        // onRefreshComplete in the task's result handler.
        mSchoolListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(true);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EnrollSchoolActivity.this, AddSchoolActivity.class);
                // request code for adding a school
                startActivityForResult(intent, 18742);
            }
        });

        mAdapter = new SchoolListViewAdapter(EnrollSchoolActivity.this, schoolList);
        mSchoolListView.setAdapter(mAdapter);

        // Initial load; the adapter is already attached, so the result can be shown with
        // notifyDataSetChanged.
        refresh(false);
    }

    /**
     * Sets isLoading first so scrolling can page again after a reload. If a first-page task is
     * still pending or running, the call starts nothing new.
     */
    private void refresh(boolean refreshing) {
        isLoading = true;
        if (mGetDatasTask == null
                || mGetDatasTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetDatasTask = new GetDatasTask(refreshing);
            mGetDatasTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 18740: returned from the school's student info page
        if(requestCode == 18740 && resultCode == RESULT_OK){
            String mSchoolId = data.getStringExtra("mSchoolId");
            if(!TextUtils.isEmpty(mSchoolId) && !TextUtils.isEmpty(data.getStringExtra("mSchoolName"))){
                // Every row whose id matches gets the new name, not just the first, and the
                // adapter is notified after each match.
                for(EnrollSchool school: schoolList){
                    if(school.getSchoolId().equals(mSchoolId)){
                        school.setSchoolName(data.getStringExtra("mSchoolName"));
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // 18742: returned from adding a school
        if(requestCode == 18742 && resultCode == RESULT_OK){
            refresh(false);
        }
    }

    /**
     * 获取招生中学校
     */
    public class GetDatasTask extends AsyncTask<String, Integer, Result> {

        /**
         * Stored from the constructor; the shown steps do not branch on it beyond the empty check
         * in onPreExecute.
         */
        private boolean refreshing;

        public GetDatasTask(boolean refreshing) {
            this.refreshing = refreshing;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getMoreDataTask != null) {
                // cancel(false) does not interrupt the request, but a cancelled AsyncTask skips
                // onPostExecute, so a stale next page is never appended after this reload.
                getMoreDataTask.cancel(false);
            }
            // Reset on the UI thread before the background request, so a later scroll asks for
            // page 2.
            mPage = 1;
            if (refreshing) {
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            return requestFirstPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleFirstPage(result);
        }

        /**
         * Any exception from the API call is swallowed and returned as null, which handleFirstPage
         * reports as a network error.
         */
        protected Result requestFirstPage(String... params) {
            Result result = null;
            try {
                result = ApiClient.getEnrollSchoolList(getApp(), "", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Only code "60002" with a non-null entity replaces the list. Any other code keeps the old
         * rows and shows the list without a message; a null result shows the net_error toast.
         */
        protected void handleFirstPage(Result result) {
            super.onPostExecute(result);
            if (result != null && result.entity != null) {
                if (result.getCode().equals("60002")) {
                    emptyView.setVisibility(View.GONE);
                    mSchoolListView.setVisibility(View.VISIBLE);
                    try {
                        // The old rows are removed before parsing, so a reload shows only the new
                        // first page rather than stacking pages.
                        schoolList.clear();
                        JSONArray dataArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        // A TypeToken is needed because List<EnrollSchool> loses its element type
                        // at runtime, and Gson would otherwise not build EnrollSchool objects.
                        java.lang.reflect.Type type = new TypeToken<List<EnrollSchool>>() {
                        }.getType();
                        List<EnrollSchool> schools = gson.fromJson(dataArray.toString(), type);
                        // An empty first page swaps the list for emptyView. For example, zero
                        // schools hides the list, and three schools shows it with three rows.
                        if (schools.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            mSchoolListView.setVisibility(View.VISIBLE);
                            schoolList.addAll(schools);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            mSchoolListView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                    mSchoolListView.setVisibility(View.VISIBLE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                mSchoolListView.setVisibility(View.VISIBLE);
                Toast.makeText(EnrollSchoolActivity.this, R.string.net_error,
                        Toast.LENGTH_SHORT).show();
            }
            // Runs on every path, so the pull-to-refresh header never stays stuck in its
            // refreshing state.
            mSchoolListView.onRefreshComplete();
        }
    }

    /**
     * 获取招生中学校下一页
     */
    public class GetMoreDataTask extends AsyncTask<Integer, Integer, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return requestNextPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleNextPage(result);
        }


        /**
         * Requests one page past mPage. For example, with mPage at 1 this asks for page 2.
         */
        protected Result requestNextPage(Integer... params) {
            Result result = null;
            try {
                result = ApiClient.getEnrollSchoolList(getApp(), "",
                        mPage + 1);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        /**
         * A non-empty page appends rows and advances mPage. An empty page, a parse error, another
         * code or a null result sets isLoading to false and shows finish_load, which stops further
         * scroll-triggered loads until the next refresh.
         */
        protected void handleNextPage(Result result) {
            super.onPostExecute(result);
            if (result != null && result.entity != null) {
                if (result.getCode().equals("60002")) {
                    try {
                        JSONArray dataArray = (JSONArray) result.entity;
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<List<EnrollSchool>>() {
                        }.getType();
                        List<EnrollSchool> schools = gson.fromJson(dataArray.toString(), type);
                        // mPage is increased only here, after rows arrive, so a failed request is
                        // retried for the same page number after a refresh. Example: page 2
                        // returns 5 schools, mPage becomes 2 and the next scroll asks for page 3.
                        if (schools != null) {
                            if (schools.size() > 0) {
                                schoolList.addAll(schools);
                                mPage++;
                                mAdapter.notifyDataSetChanged();
                                isLoading = true;
                                finish_load.setVisibility(View.GONE);
                                upLoading.setVisibility(View.VISIBLE);
                                pullUpfooterView.setVisibility(View.GONE);
                            } else {
                                // An empty page marks the end of the list. The footer stays
                                // visible with finish_load instead of the loading indicator.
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
                    // Here the server's own message is shown; a null result shows the generic
                    // net_error text.
                    isLoading = false;
                    finish_load.setVisibility(View.VISIBLE);
                    upLoading.setVisibility(View.GONE);
                    pullUpfooterView.setVisibility(View.VISIBLE);
                    Toast.makeText(EnrollSchoolActivity.this,
                            result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
                Toast.makeText(EnrollSchoolActivity.this, R.string.net_error,
                        Toast.LENGTH_SHORT).show();
            }
            mSchoolListView.onRefreshComplete();

        }
    }

    /**
     * 开启功能或关闭功能
     */
    public class TurnOnOffTask extends AsyncTask<String, Integer, Result> {
        /**
         * Id of the school to switch; rows are matched against it with equals when the result
         * arrives.
         */
        private String schoolId;
        /**
         * The state being requested (1 to enable, 0 to disable), taken from the button tag set in
         * getView.
         */
        private int openState;

        public TurnOnOffTask(String schoolId, int openState) {
            this.schoolId = schoolId;
            this.openState = openState;
        }

        @Override
        protected Result doInBackground(String... params) {
            return requestTurnOnOff(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleTurnOnOffResult(result);
        }


        /**
         * An exception is logged and turned into null, which shows the net_error toast.
         */
        protected Result requestTurnOnOff(String... params) {
            Result result = null;
            try {
                result = ApiClient.turnOnOff(getApp(), schoolId, openState);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        protected void handleTurnOnOffResult(Result result) {
            super.onPostExecute(result);
            if (result != null && result.entity != null) {
                // "60004" is the success code for the toggle. The local row is set to openState,
                // the state that was requested.
                if (result.getCode().equals("60004")) {
                    try {
                        // The local state is changed only after the server accepts the change, so
                        // a failed toggle leaves the row as it was.
                        for (EnrollSchool school : schoolList) {
                            if (school.getSchoolId().equals(schoolId)) {
                                school.setOpen(openState);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(EnrollSchoolActivity.this,
                            result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EnrollSchoolActivity.this, R.string.net_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 招生学校列表的Adapter
     */
    private class SchoolListViewAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Shares the activity's list instance rather than holding its own copy.
         */
        private List<EnrollSchool> schoolList;

        public SchoolListViewAdapter(Context context,
                                     List<EnrollSchool> schoolList) {
            this.mContext = context;
            this.schoolList = schoolList;
        }

        @Override
        public int getCount() {
            return schoolList.size();
        }

        @Override
        public Object getItem(int position) {
            return schoolList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids do not stay stable when rows are inserted or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final EnrollSchool school = schoolList.get(position);
            ViewHolder holder;

            // Recycled rows reuse their ViewHolder from the view tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.enroll_school_item, null);
                holder.schoolNameView = (TextView) convertView.findViewById(R.id.tvSchoolName);
                holder.stateView = (TextView) convertView.findViewById(R.id.tvState);
                holder.enrollNumView = (TextView) convertView.findViewById(R.id.tvEnrollNum);
                holder.askForNumView = (TextView) convertView.findViewById(R.id.tvEnrolledNum);
                holder.beginTimeView = (TextView) convertView.findViewById(R.id.tvBeginTime);
                holder.endTimeView = (TextView) convertView.findViewById(R.id.tvEndTime);
                holder.onOffButton = (TextView) convertView.findViewById(R.id.btnOnOff);
                holder.enrollLayout = (LinearLayout) convertView.findViewById(R.id.llEnroll);
                holder.viewLayout = (LinearLayout) convertView.findViewById(R.id.llView);
                holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.llContainer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.schoolNameView.setText(school.getSchoolName());
            // isOpen 0 shows the enable button and the disabled label and hides the enrollment
            // block. Any other value shows the disable button and fills in state, counts and
            // times.
            if (school.isOpen() == 0) {
                holder.onOffButton.setText("启用");
                holder.onOffButton.setTextColor(Color.parseColor("#ffffff"));
                holder.onOffButton.setBackgroundResource(R.drawable.checkbox_on_btn);
                // state to send when the button is pressed: turn on
                holder.onOffButton.setTag(Integer.valueOf(1));
                holder.enrollLayout.setVisibility(View.GONE);
                holder.stateView.setText("已停用");
            } else {
                holder.onOffButton.setText("停用");
                holder.onOffButton.setTextColor(Color.parseColor("#333333"));
                holder.onOffButton.setBackgroundResource(R.drawable.checkbox_off_btn);
                // state to send when the button is pressed: turn off
                holder.onOffButton.setTag(Integer.valueOf(0));
                // Only states 0, 1 and 2 set a label; any other value leaves whatever text the
                // view already held.
                switch (school.getEnrollState()) {
                    case 0:
                        holder.stateView.setText("未开始");
                        break;
                    case 1:
                        holder.stateView.setText("报名进行中");
                        break;
                    case 2:
                        holder.stateView.setText("已结束");
                        break;
                }
                // The counts block is hidden only for state 0. States 1 and 2, and any other
                // value, show it.
                if(school.getEnrollState() == 0){
                    holder.enrollLayout.setVisibility(View.GONE);
                }else{
                    holder.enrollLayout.setVisibility(View.VISIBLE);
                }
                holder.enrollNumView.setText(school.getEnrollNum() + "");
                holder.askForNumView.setText(school.getAskForNum() + "");
                holder.beginTimeView.setText(school.getBeginTime());
                holder.endTimeView.setText(school.getEndTime());
            }

            // Final copy so the click listener can read the button tag, which getView has just set
            // to the state to request for this row.
            final ViewHolder clickHolder = holder;
            holder.onOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Turning a school off (isOpen 1, tag 0) needs a confirmation dialog first;
                    // turning it on sends the request at once.
                    if (school.isOpen() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EnrollSchoolActivity.this);
                        builder.setMessage("停用后家长将看不到此条招生信息,是否确认停用?")
                                .setCancelable(true)
                                .setPositiveButton("停用",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                new TurnOnOffTask(school.getSchoolId(), (Integer)clickHolder.onOffButton.getTag()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else{
                        new TurnOnOffTask(school.getSchoolId(), (Integer)clickHolder.onOffButton.getTag()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            // The row opens the student info screen with request code 18740, which
            // onActivityResult uses to apply a returned name change.
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, EnrollStudentInfoActivity.class);
                    intent.putExtra("schoolId", school.getSchoolId());
                    startActivityForResult(intent, 18740);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views; it is stored as the row view's tag and read back when the
         * row is recycled.
         */
        class ViewHolder {
            TextView schoolNameView;
            TextView stateView;
            TextView enrollNumView;
            TextView askForNumView;
            TextView beginTimeView;
            TextView endTimeView;
            TextView onOffButton;
            LinearLayout enrollLayout;
            LinearLayout viewLayout;
            LinearLayout containerLayout;
        }
    }

    /**
     * The public method taking a View matches the signature Android requires for a handler named
     * in a layout's onClick attribute.
     */
    public void searchClick(View view){
        Intent intent = new Intent(this, SearchSchoolActivity.class);
        startActivity(intent);
    }

    /**
     * Closes this screen and returns to the previous one.
     */
    public void back(View view){
        finish();
    }
}
