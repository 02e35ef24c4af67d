/*
 * Shows one school's month calendar above a grid of classes, each with its attendance percentage
 * for a single chosen day. When the view is built it requests today's figures. Tapping the today
 * label, or a day inside the month on screen, starts a fresh GetClassDayAttend and cancels the one
 * held before it. That task's onPostExecute refills classList, which is the same list ClassAdapter
 * draws. Tapping a day that belongs to the neighbouring month only turns the page. Tapping a class
 * opens ClassAttendActivity with the school, the class and the day of the latest started task,
 * written as year-month-day.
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
import com.elneto.bureau.activity.ClassAttendActivity;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.Class;
import com.elneto.bureau.utils.String2Time;
import com.elneto.bureau.views.CircleProgressView;
import com.elneto.bureau.views.GridViewEx;
import com.elneto.bureau.views.KCalendar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClassAttendFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClassAttendFragment extends Fragment {
    /**
     * Passed to ApiClient on every request. It is set in onCreate, so requests rely on onCreate
     * having run before initView.
     */
    private GroupApplication mApp;


    /**
     * Bundle keys that newInstance writes and onCreate reads back, for the school id and the
     * school name.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private ImageView iv_left, iv_right;
    private TextView tv_today;
    private KCalendar calendar;
    private TextView date_text;
    /**
     * Calendar day strings are cut with substring(0,4), (4,6) and (6): four digits of year, two of
     * month, then the day. Any string shorter than six characters makes the parsing below throw.
     */
    private String date = null;
    private String schoolId, schoolName;

    private GridViewEx gvClass;

    private ClassAdapter adapter;
    /**
     * ClassAdapter holds this same list object, so handleResult must clear and refill it in place.
     * Assigning a new list here would leave the grid showing stale rows.
     */
    private List<Class> classList = new ArrayList<>();

    /**
     * Follow the calendar page and the last tapped day. Requests and the item-click date read the
     * task's own copies instead.
     */
    private int year, month;
    private int day;

    /**
     * Only the latest request is kept here. Earlier ones are cancelled when a new one is started
     * from a tap, so only the latest decides the grid.
     */
    private GetClassDayAttend getAttendTask;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ClassAttendFragment.
     */
    public static ClassAttendFragment newInstance(String schoolId, String schoolName) {
        // Arguments set here are kept by the framework when it recreates the fragment through the
        // empty constructor, which is why the parameters travel this way.
        ClassAttendFragment fragment = new ClassAttendFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, schoolId);
        args.putString(ARG_PARAM2, schoolName);
        fragment.setArguments(args);
        return fragment;
    }

    public ClassAttendFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            schoolId = getArguments().getString(ARG_PARAM1);
            schoolName = getArguments().getString(ARG_PARAM2);
        }
        // Works only if the application class is GroupApplication. getActivity() is attached at
        // this point in the lifecycle.
        mApp = (GroupApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_class_attend, container, false);
        iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_right = (ImageView) view.findViewById(R.id.iv_right);
        tv_today = (TextView) view.findViewById(R.id.tv_today);
        calendar = (KCalendar) view.findViewById(R.id.calendar);
        date_text = (TextView) view.findViewById(R.id.date_text);
        gvClass = (GridViewEx) view.findViewById(R.id.gvClass);

        // Must run after every findViewById above, because initView uses all of these views.
        initView();

        return view;
    }

    private void initView() {
        date = String2Time.getDate();
        adapter = new ClassAdapter(classList, getActivity());
        gvClass.setAdapter(adapter);

        // Moves the calendar to today so year and month can be read from it. The day comes from
        // String2Time, not from the calendar.
        calendar.setToday();
        year = calendar.getCalendarYear();
        month = calendar.getCalendarMonth();
        day = String2Time.dayOfMonth();
        date_text.setText(calendar.getCalendarYear() + "年" + calendar.getCalendarMonth() + "月");
        Log.e("今天是几号", "" + String2Time.dayOfMonth());
        getAttendTask = new GetClassDayAttend(calendar.getCalendarYear(), calendar.getCalendarMonth(), day);
        // The thread pool lets tasks run side by side instead of queuing on AsyncTask's default
        // serial executor. That is why later requests cancel the earlier one rather than wait for
        // it.
        getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        tv_today.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.setToday();
                year = calendar.getCalendarYear();
                month = calendar.getCalendarMonth();
                date_text.setText(calendar.getCalendarYear() + "年" + calendar.getCalendarMonth() + "月");

                Log.e("今天是几号", "" + String2Time.dayOfMonth());
                day = String2Time.dayOfMonth();

                // A task cancelled this way gets onCancelled instead of onPostExecute, so a late
                // reply for an older day cannot overwrite the grid.
                if (getAttendTask != null) {
                    getAttendTask.cancel(true);
                }
                getAttendTask = new GetClassDayAttend(calendar.getCalendarYear(), calendar.getCalendarMonth(), day);
                getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        });

        // The arrows only turn the page. The date-changed listener below updates the header and
        // fields, and no request is made.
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

        // Shows the page for the year and month at the start of date, which at this point is the
        // string from String2Time.getDate().
        if (date != null) {

            int l = Integer.parseInt(date.substring(0, 4));
            int n = Integer.parseInt(date.substring(4, 6));
            date_text.setText("" + l + "年" + n + "月");
            calendar.showCalendar(l, n);

        }

        // Keeps year, month and the header in step with whatever page the calendar shows. Page
        // changes alone never start a request.
        calendar.setOnCalendarDateChangedListener(new KCalendar
                .OnCalendarDateChangedListener() {

            @Override
            public void onCalendarDateChanged(int year, int month) {
                ClassAttendFragment.this.year = year;
                ClassAttendFragment.this.month = month;
                date_text.setText(year + "年" + month + "月");
            }
        });

        calendar.setOnCalendarClickListener(new
                                                    KCalendar.OnCalendarClickListener() {

                                                        @Override
                                                        public void onCalendarClick(int x, int y, String date) {
                                                            // n is the month of the tapped cell, which may be a
                                                            // grey cell from the neighbouring month.
                                                            int n = Integer.parseInt(date.substring(4, 6));
                                                            ClassAttendFragment.this.date = date;
                                                            year = Integer.parseInt(ClassAttendFragment.this.date.substring(0, 4));
                                                            month = Integer.parseInt(ClassAttendFragment.this.date.substring(4, 6));

                                                            // A difference of 1 means the tapped month is the
                                                            // previous one, and -11 covers the wrap across a
                                                            // year. For example, showing month 1 and tapping a
                                                            // 12 cell gives 1 - 12 = -11, which turns back.
                                                            // Showing 5 and tapping a 6 cell takes the next
                                                            // branch, since 6 - 5 = 1.
                                                            if (calendar.getCalendarMonth() - n == 1 || calendar.getCalendarMonth() - n == -11) {
                                                                calendar.lastMonth();

                                                            } else if (n - calendar.getCalendarMonth() == 1 || n - calendar.getCalendarMonth() == -11) {
                                                                calendar.nextMonth();

                                                            } else {
                                                                // Same month: moves the highlight to the tapped
                                                                // cell, takes the day from index 6 onward and
                                                                // fetches that day with the year and month parsed
                                                                // from the tapped string.
                                                                calendar.removeAllBgColor();
                                                                calendar.setCalendarDayBgColor(date, R.drawable.calendar_date_focuse);
                                                                day = Integer.parseInt(ClassAttendFragment.this.date.substring(6));
                                                                if (getAttendTask != null) {
                                                                    getAttendTask.cancel(true);
                                                                }
                                                                getAttendTask = new GetClassDayAttend(year, month, day);
                                                                getAttendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            }
                                                        }
                                                    });

        // The date sent comes from the latest started task rather than the fields, matching the
        // request whose rows fill classList once it finishes. Month and day are padded to two
        // digits: month 3 becomes "03", month 11 stays "11".
        gvClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ClassAttendActivity.class);
                intent.putExtra("schoolName", schoolName);
                // position indexes classList directly, since the grid's adapter draws that very
                // list.
                intent.putExtra("className", classList.get(position).getName());
                intent.putExtra("classId", classList.get(position).getClass_id());
                StringBuffer sb = new StringBuffer();
                sb.append(getAttendTask.year + "-");
                if (getAttendTask.month < 10) {
                    sb.append("0" + getAttendTask.month + "-");
                } else {
                    sb.append(getAttendTask.month + "-");
                }

                if (getAttendTask.day < 10) {
                    sb.append("0" + getAttendTask.day);
                } else {
                    sb.append(getAttendTask.day);
                }
                intent.putExtra("date", sb.toString());
                startActivity(intent);
            }
        });

    }


    /**
     * Draws classList as cells with a ring, a percentage and a name. It reuses recycled views
     * through Holder.
     */
    class ClassAdapter extends BaseAdapter {
        List<Class> classes;

        Context mContext;

        public ClassAdapter(List<Class> list, Context context) {
            this.classes = list;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public Object getItem(int position) {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // The row is inflated and its child views looked up only for a new view. Recycled
            // views bring their Holder in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.class_item_avatar, null);
                holder = new Holder();
                holder.progressView = (CircleProgressView) convertView.findViewById(R.id.circleView);
                holder.rateText = (TextView) convertView.findViewById(R.id.tvClassRate);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvClassName);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The text shows getPercent() as returned. The ring gets it cast to int against a
            // maximum of 100.
            holder.rateText.setText(classes.get(position).getPercent() + "%");
            holder.nameText.setText(classes.get(position).getName());
            holder.progressView.setProgress((int) classes.get(position).getPercent(), 100);

            return convertView;
        }

        class Holder {
            CircleProgressView progressView;
            TextView rateText;
            TextView nameText;
        }
    }


    /**
     * Holds the day it was created for, so a later tap cannot change what an in-flight request
     * fetches. The item click reads these fields too.
     */
    public class GetClassDayAttend extends AsyncTask<String, Integer, Result> {

        private int year;
        private int month;
        private int day;

        @Override
        protected Result doInBackground(String... params) {
            // Runs on a background thread. The varargs are passed on but not used by the request.
            return requestClassDayAttend(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        public GetClassDayAttend(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }


        /**
         * Any exception is logged and turned into null, which handleResult treats like any other
         * failed reply.
         */
        protected Result requestClassDayAttend(String... params) {
            try {
                return ApiClient.getClassDayAttend(mApp, year, month, day, schoolId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(Result result) {
            super.onPostExecute(result);
            // Only code "32032" counts as success. Its entity is cast to a JSONArray and parsed
            // into Class items that replace the grid. A null result or any other code empties the
            // grid.
            if (result != null && result.getCode().equals("32032")) {
                try {
                    JSONArray jsonArray = (JSONArray) result.entity;
                    classList.clear();
                    classList.addAll(Class.parse(jsonArray));
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                classList.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }


}
