/*
 * Lists a school's teachers for one month with each one's attendance day count, under a header
 * holding a month calendar. The today label and the calendar's date-changed callback update
 * displayYear, displayMonth and the date text, then start a GetMonthAttend task. Only the task
 * still held in getMonthAttend may apply its result, so replies for months the user has left are
 * dropped. The adapter and the row click handler share teacherList. Tapping a row opens
 * AttendTeacherDetail for that teacher and the current month, and onDestroy cancels the latest
 * task.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.Teacher;
import com.elneto.bureau.views.KCalendar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AttendTeacherActivity extends BaseActivity {
    private TextView tvGartenName;
    private String date = null;
    private TextView tv_today;
    private ImageView iv_left, iv_right;
    private KCalendar calendar;
    private TextView date_text;
    private String schoolId;
    private String schoolName;
    /**
     * The adapter and the row click handler both read this same list object, so results are
     * applied in place with clear and addAll, never by assigning a new list.
     */
    private List<Teacher> teacherList = new ArrayList<Teacher>();
    private View headView;
    private int displayYear;
    private int displayMonth;
    private ListView attendanceList;
    private AttendAdapter attendAdapter;
    /**
     * Newest fetch task. onPostExecute compares itself against this field to drop stale replies,
     * and onDestroy cancels whatever it holds.
     */
    private GetMonthAttend getMonthAttend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend_teacher);
        schoolId = getIntent().getStringExtra("schoolId");
        schoolName = getIntent().getStringExtra("schoolName");
        // If the caller omits year or month, each defaults to 1, so the screen opens on year 1,
        // month 1.
        displayYear = getIntent().getIntExtra("year", 1);
        displayMonth = getIntent().getIntExtra("month", 1);
        attendanceList = (ListView) findViewById(R.id.attendance_list);
        // initHeadView must run first: initView sets text and listeners on the header views it
        // looks up.
        initHeadView();
        initView();
    }

    private void initHeadView() {
        // Inflated without a parent because it is attached later through addHeaderView rather than
        // placed in a layout.
        headView = LayoutInflater.from(this).inflate(R.layout.attend_teacher_headview, null);
        tvGartenName = (TextView) headView.findViewById(R.id.tvGartenName);
        iv_left = (ImageView) headView.findViewById(R.id.iv_left);
        iv_right = (ImageView) headView.findViewById(R.id.iv_right);
        tv_today = (TextView) headView.findViewById(R.id.tv_today);
        calendar = (KCalendar) headView.findViewById(R.id.calendar);
        date_text = (TextView) headView.findViewById(R.id.date_text);
    }

    private void initView() {
        tvGartenName.setText(schoolName);
        date_text.setText(displayYear + "年" + displayMonth + "月");
        tv_today.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.setToday();// 使当前月份为今天
                // The year and month are read back after setToday so the fields match whatever
                // month the calendar moved to.
                displayYear = calendar.getCalendarYear();
                displayMonth = calendar.getCalendarMonth();
                date_text.setText(calendar.getCalendarYear() + "年" + calendar.getCalendarMonth() + "月");
                // Replacing the field makes any earlier task still running stale. It is not
                // cancelled, but its onPostExecute finds it is no longer getMonthAttend and
                // discards its result.
                getMonthAttend = new GetMonthAttend(calendar.getCalendarYear(), calendar.getCalendarMonth());
                getMonthAttend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // 返回calendar后显示的年月，外面同步显示并重新加载
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

            @Override
            public void onCalendarDateChanged(int year, int month) {
                displayYear = year;
                displayMonth = month;
                date_text.setText(year + "年" + month + "月");
                // The same replace-and-run step as the today label, so a reply for the month just
                // left is ignored.
                getMonthAttend = new GetMonthAttend(year, month);
                getMonthAttend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both arrows and tells them apart by view identity.
                if (v.equals(iv_left)) {
                    calendar.lastMonth();
                } else if (v.equals(iv_right)) {
                    calendar.nextMonth();
                }
            }
        };
        iv_left.setOnClickListener(listener);
        iv_right.setOnClickListener(listener);
        date_text.setText(displayYear + "年" + displayMonth + "月");
        // Draws the month passed in the intent, matching the initial fetch below.
        calendar.showCalendar(displayYear, displayMonth);

        attendanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position > 0) {
                    Intent intent = new Intent(AttendTeacherActivity.this, AttendTeacherDetail.class);
                    intent.putExtra("schoolName", schoolName);
                    // The header takes position 0, so rows are offset by one. Tapping position 3
                    // opens teacherList.get(2).
                    intent.putExtra("teacherId", teacherList.get(position - 1).getTeacherId());
                    intent.putExtra("year", displayYear);
                    intent.putExtra("month", displayMonth);
                    startActivity(intent);
                }
            }
        });
        // The header is added before setAdapter, which older Android versions require for header
        // views.
        attendanceList.addHeaderView(headView);
        attendAdapter = new AttendAdapter(teacherList);
        attendanceList.setAdapter(attendAdapter);

        // Initial load for the year and month from the intent.
        getMonthAttend = new GetMonthAttend(displayYear, displayMonth);
        getMonthAttend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void back(View v) {
        finish();
    }

    /**
     * getCount reads the shared list's current size, so notifyDataSetChanged after an in-place
     * edit is enough to redraw.
     */
    class AttendAdapter extends BaseAdapter {
        private List<Teacher> teachers;

        public AttendAdapter(List<Teacher> teachers) {
            this.teachers = teachers;
        }

        @Override
        public int getCount() {
            return teachers.size();
        }

        @Override
        public Object getItem(int position) {
            return teachers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, with no stable id per teacher.
            return position;
        }

        /**
         * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
         */
        class Holder {
            TextView nameText;
            ImageView headImage;
            ProgressBar attendProgress;
            TextView stateText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A null convertView means no recycled row is available: inflate one and attach a new
            // Holder. Otherwise reuse the Holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(AttendTeacherActivity.this).inflate(R.layout.teacher_advert_item, null);
                holder = new Holder();
                holder.nameText = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.headImage = (ImageView) convertView.findViewById(R.id.head_img);
                holder.attendProgress = (ProgressBar) convertView.findViewById(R.id.progress_attend);
                holder.stateText = (TextView) convertView.findViewById(R.id._state_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Teacher mTeacher = teachers.get(position);
            holder.nameText.setText(mTeacher.getName());
            ImageLoader.getInstance().displayImage(mTeacher.getPortrait(), holder.headImage, GroupApplication.defaultUserOptions);
            // The progress is the raw presence day count. The bar's maximum comes from the layout
            // and is not set here.
            holder.attendProgress.setProgress(mTeacher.getPresence_day());
            // A teacher with 18 presence days shows "18天".
            holder.stateText.setText(mTeacher.getPresence_day() + "天");

            return convertView;
        }

    }

    public class GetMonthAttend extends AsyncTask<String, Void, Result> {

        private int year;
        private int month;

        public GetMonthAttend(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Override
        protected Result doInBackground(String... params) {
            // Runs off the main thread and uses the year and month captured at construction
            // together with the activity's schoolId.
            return fetchMonthAttend(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Example: the user moves to March and then quickly to April. The March task finishes
            // after getMonthAttend has been reassigned to the April task, so it returns here
            // without touching the list.
            if (this != getMonthAttend) {
                return;
            }
            showMonthAttend(result);
        }

        protected Result fetchMonthAttend(String... params) {
            Result result = null;
            try {
                // Any exception is printed and turns into a null result, which showMonthAttend
                // leaves unhandled, so the previous rows stay on screen.
                result = ApiClient.getTeacherMonthAttend(getApp(), year, month, schoolId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void showMonthAttend(Result result) {
            super.onPostExecute(result);
            // Only two codes change the list. "32030" reads the entity as a JSONArray and replaces
            // the rows, and "32029" empties them. A null result or any other code leaves the list
            // as it was.
            if (result != null && result.getCode().equals("32030")) {
                try {
                    JSONArray datas = (JSONArray) result.entity;
                    teacherList.clear();
                    teacherList.addAll(Teacher.parse(datas));
                    attendAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result != null && result.getCode().equals("32029")) {
                teacherList.clear();
                attendAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the latest task prevents its onPostExecute from running after the activity is
        // gone. Older, superseded tasks are already filtered by the check in onPostExecute.
        if (getMonthAttend != null) {
            getMonthAttend.cancel(true);
        }
        super.onDestroy();
    }

}
