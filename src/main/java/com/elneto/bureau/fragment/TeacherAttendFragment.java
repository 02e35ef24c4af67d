/*
 * Shows a month calendar for one school and, for the chosen day, fetches which teachers were
 * present and which were absent, listing them in two avatar grids that the two count labels switch
 * between. onCreate reads the school from the arguments, onCreateView binds the views, and
 * initView wires the listeners and starts a GetDayAttend fetch for today. Each tap on "today" or
 * on a day of the shown month cancels the running fetch and starts a new one. When a fetch
 * finishes it refills the two teacher lists in place, and both adapters read those same lists.
 * displayYear and displayMonth follow the shown calendar page and are sent to the month-summary
 * and per-teacher detail screens.
 */
package com.elneto.bureau.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.AttendTeacherActivity;
import com.elneto.bureau.activity.AttendTeacherDetail;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.Teacher;
import com.elneto.bureau.utils.String2Time;
import com.elneto.bureau.views.CircularImage;
import com.elneto.bureau.views.GridViewEx;
import com.elneto.bureau.views.KCalendar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TeacherAttendFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class TeacherAttendFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys: newInstance writes the school id and name under these keys, and onCreate
     * reads them back with the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private GroupApplication mApp;
    private String schoolId;
    private String schoolName;

    private ImageView iv_left;
    private ImageView iv_right;
    private KCalendar calendar;
    private TextView date_text;
    private TextView tv_today;
    private TextView tvAttend;
    private TextView tvUnAttend;
    private TextView tvThisMonth;
    private GridViewEx gvPresence;
    private GridViewEx gvAbsence;
    private TeacherAdapter presenceAdapter;
    private TeacherAdapter absenceAdapter;

    /**
     * Holds the latest fetch so that a new selection can cancel it, and a cancelled AsyncTask
     * skips onPostExecute. Without this, a slow reply for an earlier day could overwrite the lists
     * for the day picked later.
     */
    private GetDayAttend getAttendTask;

    /**
     * Year and month of the calendar page shown now. They are set by the today button, the
     * page-change listener and day taps, and are passed as extras when another screen opens.
     */
    private int displayYear;
    private int displayMonth;
    /**
     * Date string parsed by position: characters 0–4 are the year, 4–6 the month and 6 onward the
     * day. It starts from String2Time.getDate and is replaced by each tapped date string.
     */
    private String date = null;

    /**
     * The adapters hold these exact list objects, so refreshes must use clear and addAll. If a
     * field were given a new list, its grid would keep showing the old one.
     */
    private List<Teacher> presenceTeachers = new ArrayList<>();
    private List<Teacher> absenceTeachers = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TeacherAttendFragment.
     */
    public static TeacherAttendFragment newInstance(String schoolId,String schoolName) {
        // School id and name travel in the arguments bundle, which the framework keeps and hands
        // back when it recreates the fragment through the empty constructor.
        TeacherAttendFragment fragment = new TeacherAttendFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, schoolId);
        args.putString(ARG_PARAM2, schoolName);
        fragment.setArguments(args);
        return fragment;
    }
    public TeacherAttendFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, schoolId stays null and is passed as null to the attendance API call.
        if (getArguments() != null) {
            schoolId = getArguments().getString(ARG_PARAM1);
            schoolName = getArguments().getString(ARG_PARAM2);
        }
        mApp = (GroupApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_teacher_attend, container, false);
        iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_right = (ImageView) view.findViewById(R.id.iv_right);
        tv_today = (TextView) view.findViewById(R.id.tv_today);
        calendar = (KCalendar) view.findViewById(R.id.calendar);
        tvAttend = (TextView)view.findViewById(R.id.tvAttend);
        tvUnAttend = (TextView)view.findViewById(R.id.tvUnAttend);
        tvThisMonth = (TextView)view.findViewById(R.id.tvThisMonth);
        date_text = (TextView) view.findViewById(R.id.date_text);
        gvPresence = (GridViewEx)view.findViewById(R.id.gvTeacher);
        gvAbsence = (GridViewEx)view.findViewById(R.id.gvTeacherAbsence);
        // Must run after every findViewById above, because initView uses all of these fields at
        // once.
        initView();
        return view;
    }

    /** 初始化布局视图
     *
     */
    private void initView() {

        date = String2Time.getDate();
        tvAttend.setOnClickListener(this);
        tvUnAttend.setOnClickListener(this);
        // The presence grid starts visible. The absence grid keeps its layout visibility until
        // tvUnAttend is tapped.
        gvPresence.setVisibility(View.VISIBLE);

        presenceAdapter = new TeacherAdapter(presenceTeachers,getActivity());
        gvPresence.setAdapter(presenceAdapter);
        absenceAdapter = new TeacherAdapter(absenceTeachers,getActivity());
        gvAbsence.setAdapter(absenceAdapter);
        calendar.setToday();
        displayYear = calendar.getCalendarYear();
        displayMonth = calendar.getCalendarMonth();
        date_text.setText(calendar.getCalendarYear() + "年"
                + calendar.getCalendarMonth() + "月");
        Log.e("今天是几号",""+String2Time.dayOfMonth());

        // The first fetch uses the calendar's year and month after setToday, plus today's day of
        // month. Using THREAD_POOL_EXECUTOR lets it run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        getAttendTask = new GetDayAttend(calendar.getCalendarYear(),calendar.getCalendarMonth(),String2Time.dayOfMonth());
        getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        tv_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.setToday();
                displayYear = calendar.getCalendarYear();
                displayMonth = calendar.getCalendarMonth();
                date_text.setText(calendar.getCalendarYear() + "年"
                        + calendar.getCalendarMonth() + "月");
                Log.e("今天是几号",""+String2Time.dayOfMonth());
                // Cancels the earlier fetch before the field is replaced, so that fetch's result
                // is never applied.
                if (getAttendTask != null) {
                    getAttendTask.cancel(true);
                }
                getAttendTask = new GetDayAttend(calendar.getCalendarYear(),
                        calendar.getCalendarMonth(),String2Time.dayOfMonth());
                getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // The arrows only page the calendar and start no fetch, so the grids keep showing the last
        // loaded day.
        iv_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.lastMonth();
            }
        });

        iv_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });
        // Moves the calendar to the month held in date. For a value shaped yyyyMMdd with "03" at
        // positions 4–6, dateMonth is 3.
        if (date != null) {
            int dateYear = Integer.parseInt(date.substring(0, 4));
            int dateMonth = Integer.parseInt(date.substring(4, 6));
            date_text.setText(dateYear + "年" + dateMonth + "月");
            calendar.showCalendar(dateYear, dateMonth);
        }

        // Keeps displayYear and displayMonth in step with whichever page the calendar reports.
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int year, int month) {
                displayYear = year;
                displayMonth = month;
                date_text.setText(year + "年" + month + "月");
            }

        });

        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

            @Override
            public void onCalendarClick(int row, int col, String dateStr) {

                // Month of the tapped cell. Cells that belong to the next or previous month page
                // the calendar instead of loading data.
                int month = Integer.parseInt(dateStr.substring(4, 6));
                date = dateStr;
                displayYear = Integer.parseInt(date.substring(0, 4));
                displayMonth = Integer.parseInt(date.substring(4, 6));
                // A difference of 1 or -11 covers the year wrap. If January is shown and a
                // December cell is tapped, 1 - 12 = -11, so the calendar goes back. If December is
                // shown and a January cell is tapped, month - shown = 1 - 12 = -11, so it goes
                // forward. date, displayYear and displayMonth are already set to the tapped cell
                // before this branch.
                if (calendar.getCalendarMonth() - month == 1 || calendar.getCalendarMonth() - month == -11) {
                    calendar.lastMonth();
                } else if (month - calendar.getCalendarMonth() == 1 || month - calendar.getCalendarMonth() == -11) {
                    calendar.nextMonth();
                } else {
                    // Clears every highlight and marks only the tapped day, then loads that day.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateStr,  R.drawable.calendar_date_focuse);
                    // The day is everything after the first six characters of the date string.
                    int day = Integer.parseInt(date.substring(6));
                    if (getAttendTask != null) {
                        getAttendTask.cancel(true);
                    }
                    getAttendTask = new GetDayAttend(displayYear,displayMonth,day);
                    getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Opens the month summary for the page being shown, not for the day last loaded.
        tvThisMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AttendTeacherActivity.class);
                intent.putExtra("schoolId",schoolId);
                intent.putExtra("schoolName",schoolName);
                intent.putExtra("year",displayYear);
                intent.putExtra("month",displayMonth);
                getActivity().startActivity(intent);
            }
        });

        // Position i indexes the same list that backs this grid's adapter, so it matches the
        // avatar that was tapped.
        gvAbsence.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), AttendTeacherDetail.class);
                intent.putExtra("schoolName", schoolName);
                intent.putExtra("teacherId",absenceTeachers.get(i).getTeacherId());
                intent.putExtra("year", displayYear);
                intent.putExtra("month", displayMonth);
                startActivity(intent);
            }
        });
        gvPresence.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), AttendTeacherDetail.class);
                intent.putExtra("schoolName", schoolName);
                intent.putExtra("teacherId",presenceTeachers.get(i).getTeacherId());
                intent.putExtra("year", displayYear);
                intent.putExtra("month", displayMonth);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows one grid, hides the other, and colours the selected label green and the other black.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvAttend:
                gvPresence.setVisibility(View.VISIBLE);
                gvAbsence.setVisibility(View.GONE);
                tvAttend.setTextColor(getResources().getColor(R.color.grass_green));
                tvUnAttend.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.tvUnAttend:
                gvPresence.setVisibility(View.GONE);
                gvAbsence.setVisibility(View.VISIBLE);
                tvAttend.setTextColor(getResources().getColor(R.color.black));
                tvUnAttend.setTextColor(getResources().getColor(R.color.grass_green));
                break;

        }
    }

    /**
     * Renders whatever the given list holds at call time; it keeps the reference and makes no
     * copy.
     */
    class TeacherAdapter extends BaseAdapter {

        List<Teacher> teachers;
        Context mContext;
        public TeacherAdapter(List<Teacher> teachers,Context mContext){
            this.teachers = teachers;
            this.mContext = mContext;
        }
        @Override
        public int getCount() {
            return teachers.size();
        }

        @Override
        public Object getItem(int i) {
            return teachers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // Inflates a row only when there is no view to recycle. The Holder saved in the tag
            // avoids repeated findViewById calls on reused rows.
            if (view == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.item_avatar,null);
                holder = new Holder();
                holder.avatar = (CircularImage)view.findViewById(R.id.image);
                holder.nameLabel = (TextView)view.findViewById(R.id.name);
                view.setTag(holder);
            }else{
                holder = (Holder)view.getTag();
            }
            holder.nameLabel.setText(teachers.get(i).getName());
            // The portrait is loaded through the shared ImageLoader with the application's default
            // user options.
            ImageLoader.getInstance().displayImage(teachers.get(i).getPortrait(),
                    holder.avatar,GroupApplication.defaultUserOptions);
            return view;
        }
        class Holder{
            CircularImage avatar;
            TextView nameLabel;
        }
    }

    /**
     * The String params are ignored; year, month and day come from the constructor, and the school
     * comes from the outer fragment.
     */
    public class GetDayAttend extends AsyncTask<String, Void, Result> {
        private int year;
        private int month;
        private int day;
        public GetDayAttend(int year,int month,int day){
            this.year = year;
            this.month = month;
            this.day = day;
        }
        @Override
        protected com.elneto.bureau.api.Result doInBackground(String... params) {
            return loadDayAttend(params);
        }

        @Override
        protected void onPostExecute(Result jsonObject) {
            applyDayAttend(jsonObject);
        }

        /**
         * Any exception from the API call is printed and null is returned, and applyDayAttend then
         * changes nothing.
         */
        protected Result loadDayAttend(String... params){
            Result result = null;
            try {
                result = ApiClient.getTeacherDayAttend(mApp,year,month,day,schoolId);
            }catch (Exception e){
                e.printStackTrace();
            }
            return result;
        }

        protected void applyDayAttend(Result result){
            super.onPostExecute(result);
            // Only two result codes are handled. On "32028" the lists are rebuilt from the entity,
            // on "32029" both are emptied, and on a null result or any other code the grids and
            // labels stay as they were.
            if (result !=null && result.getCode().equals("32028")) {
                try {
                    JSONObject jo = (JSONObject)result.entity;
                    // A missing "presence" key counts as an empty list, giving a label of
                    // "已出勤(0)".
                    if (jo.has("presence")){
                        presenceTeachers.clear();
                        presenceTeachers.addAll(Teacher.parse(jo.getJSONArray("presence")));
                        // The label shows the parsed count; for example, three teachers give
                        // "已出勤(3)".
                        tvAttend.setText("已出勤("+presenceTeachers.size()+")");
                    }else{
                        presenceTeachers.clear();
                        tvAttend.setText("已出勤(0)");
                    }
                    // "absence" follows the same rule as "presence": a missing key empties the
                    // list and the label shows zero.
                    if (jo.has("absence")){
                        absenceTeachers.clear();
                        absenceTeachers.addAll(Teacher.parse(jo.getJSONArray("absence")));
                        tvUnAttend.setText("未出勤("+absenceTeachers.size()+")");
                    }else{
                        absenceTeachers.clear();
                        tvUnAttend.setText("未出勤(0)");
                    }

                    // Both grids are notified only after both lists are refreshed, so each redraw
                    // reads the final contents.
                    presenceAdapter.notifyDataSetChanged();
                    absenceAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (result != null && result.getCode().equals("32029")){
                // Code "32029" resets both lists and both counts to zero.
                presenceTeachers.clear();
                absenceTeachers.clear();
                tvAttend.setText("已出勤(0)");
                tvUnAttend.setText("未出勤(0)");
                presenceAdapter.notifyDataSetChanged();
                absenceAdapter.notifyDataSetChanged();
            }
        }
    }
}
