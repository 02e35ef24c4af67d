/*
 * Shows one teacher's attendance for a month: presence and absence days, a percentage with a
 * circular progress view, name, portrait and calendar marks. The teacher id, school name and
 * starting month come from the intent. Each month change from the today label or the calendar
 * callback cancels the running GetTeacherMonthAttend and starts one for the new month. Its
 * onPostExecute fills the views from the reply, or shows zero counts.
 */
package com.elneto.bureau.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.Teacher;
import com.elneto.bureau.views.CircleProgressView2;
import com.elneto.bureau.views.CircularImage;
import com.elneto.bureau.views.KCalendar;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class AttendTeacherDetail extends BaseActivity {
    private TextView tvGartenName;
    private String date = null;
    private TextView today;
    private ImageView iv_left, iv_right;
    private KCalendar calendar;
    private TextView date_text;
    private String teacherId;
    private String schoolName;
    /**
     * Holds only the newest fetch task, the one that month changes and onDestroy cancel.
     */
    private GetTeacherMonthAttend getAttendTask;
    private CircleProgressView2 circleView;
    private CircularImage headImg;
    private TextView tvName;
    private TextView tvPresence;
    private int displayYear;
    private int displayMonth;
    private TextView tvAbsence;
    private TextView tvTeacherRate;
    /**
     * The teacher parsed from the most recent successful reply.
     */
    private Teacher teacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend_teacher_detail);
        teacherId = getIntent().getStringExtra("teacherId");
        schoolName = getIntent().getStringExtra("schoolName");
        // Missing extras default to 1, as on the list screen.
        displayYear = getIntent().getIntExtra("year", 1);
        displayMonth = getIntent().getIntExtra("month", 1);
        findViews();
        initView();
    }

    private void findViews() {
        tvGartenName = (TextView) findViewById(R.id.tvGartenName);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        calendar = ((KCalendar) findViewById(R.id.calendar));
        date_text = ((TextView) findViewById(R.id.date_text));
        today = ((TextView) findViewById(R.id.tv_today));
        circleView = (CircleProgressView2) findViewById(R.id.circleView);
        headImg = (CircularImage) findViewById(R.id.head_img);
        tvName = (TextView) findViewById(R.id.tvName);
        tvPresence = (TextView) findViewById(R.id.tvPresence);
        tvAbsence = (TextView) findViewById(R.id.tvAbsence);
        tvTeacherRate = (TextView) findViewById(R.id.tvTeacherRate);
    }

    private void initView() {
        tvGartenName.setText(schoolName);
        date_text.setText(displayYear + "年" + displayMonth + "月");
        // Starting the fetch before calendar.showCalendar is harmless. onPostExecute is posted to
        // the main thread, so it cannot run until this method has returned.
        getAttendTask = new GetTeacherMonthAttend(displayYear, displayMonth);
        getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        today.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.setToday();// 使当前月份为今天
                displayYear = calendar.getCalendarYear();
                displayMonth = calendar.getCalendarMonth();
                date_text.setText(calendar.getCalendarYear() + "年" + calendar.getCalendarMonth() + "月");
                // Every month change cancels the previous task and starts a new one, and the field
                // keeps only the newest one for onDestroy to cancel.
                if (getAttendTask != null) {
                    getAttendTask.cancel(true);
                }
                getAttendTask = new GetTeacherMonthAttend(calendar.getCalendarYear(), calendar.getCalendarMonth());
                getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // 返回calendar后显示的年月，外面同步显示并重新加载
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

            @Override
            public void onCalendarDateChanged(int year, int month) {
                displayYear = year;
                displayMonth = month;
                date_text.setText(year + "年" + month + "月");
                // A task cancelled before it delivers never reaches onPostExecute, so a slower
                // reply for the old month cannot overwrite the new month's views.
                if (getAttendTask != null) {
                    getAttendTask.cancel(true);
                }
                getAttendTask = new GetTeacherMonthAttend(year, month);
                getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shared arrow listener picks its direction by view identity.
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
        // Draws the month from the intent.
        calendar.showCalendar(displayYear, displayMonth);
    }

    public void back(View v) {
        finish();
    }

    public class GetTeacherMonthAttend extends AsyncTask<String, Void, Result> {

        private int year;
        private int month;

        public GetTeacherMonthAttend(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Override
        protected Result doInBackground(String... params) {
            return fetchTeacherMonthAttend(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Unlike the list screen, this has no staleness check. It relies on the cancel calls
            // made before each new task starts.
            showTeacherMonthAttend(result);
        }

        protected Result fetchTeacherMonthAttend(String... params) {
            Result result = null;
            try {
                // A failed request is printed and yields null, which sends showTeacherMonthAttend
                // into its zero branch.
                result = ApiClient.getMonthTeacherAttend(getApp(), year, month, teacherId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void showTeacherMonthAttend(Result result) {
            super.onPostExecute(result);
            // On "32031" the entity is read as a JSONObject. That one object both fills the
            // teacher and supplies the "attendance" object for the calendar marks.
            if (result != null && result.getCode().equals("32031")) {
                try {
                    JSONObject datas = (JSONObject) result.entity;
                    teacher = Teacher.parse(datas);
                    // The count is padded with two leading spaces, so 20 presence days shows "
                    // 20天".
                    tvPresence.setText("  "+teacher.getPresence_day() + "天");
                    tvAbsence.setText("  "+teacher.getAbsence_day() + "天");
                    tvTeacherRate.setText(teacher.getPercent() + "%");
                    // The percent is drawn against a maximum of 100, so a percent of 85 fills 85
                    // of 100.
                    circleView.setProgress(teacher.getPercent(), 100);
                    tvName.setText(teacher.getName());
                    ImageLoader.getInstance().displayImage(teacher.getPortrait(), headImg, GroupApplication.defaultUserOptions);
                    // This runs last, so an exception in any earlier step skips the marks as well.
                    // The exception is caught just below.
                    calendar.addMarks(datas.getJSONObject("attendance"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other code or a null result zeroes the counts, but the name, portrait and
                // calendar marks from earlier stay as they were.
                tvPresence.setText("  0天");
                tvAbsence.setText("  0天");
                tvTeacherRate.setText("0%");
                circleView.setProgress(0, 100);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels only the newest task. Earlier ones were already cancelled when the month
        // changed.
        if (getAttendTask != null) {
            getAttendTask.cancel(true);
        }
        super.onDestroy();
    }
}
