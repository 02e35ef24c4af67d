/*
 * Shows one class's attendance for a date, split into present and absent children, using the
 * school, class, class id and date from the launching intent. onCreate reads the extras and binds
 * the views. initView then puts two ChildAdapter instances on grids over the activity's two lists
 * and starts GetClassAttendDetail on the thread pool. The task fetches from ApiClient in the
 * background. Back on the UI thread it refills both lists in place, updates the two count labels
 * and notifies the adapters. The two labels also act as tabs: onClick shows one grid with its
 * scroll view and hides the other.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.views.CircularImage;
import com.elneto.bureau.views.GridViewEx;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClassAttendActivity extends BaseActivity implements View.OnClickListener{

    private TextView tvAttend;// 出勤人数
    private TextView tvUnAttend;// 未出勤人数

    private TextView tvClassName;
    /**
     * Each list is handed by reference to its adapter and is only cleared and refilled in place,
     * never reassigned. A new list object would leave its grid bound to the old one.
     */
    private List<ChildInfo> presenceChildList = new ArrayList<ChildInfo>();
    private List<ChildInfo> absenceChildList = new ArrayList<ChildInfo>();
    private GridViewEx gvChild;
    private GridViewEx gvChildAbsence;
    private ChildAdapter presenceAdapter;
    private ChildAdapter absenceAdapter;

    private ScrollView svChild;
    private ScrollView svChildAbsence;
    /**
     * Held so onDestroy can cancel a fetch that is still running.
     */
    private GetClassAttendDetail getClassAttendDetail;

    /**
     * date and classId are the only values sent to the server; schoolName and className are used
     * just for the title.
     */
    private String date;
    private String classId;

    private String schoolName;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_attend);

        // A missing extra reads as null, and string concatenation then prints it literally, e.g. a
        // title of "null/ClassA".
        schoolName = getIntent().getStringExtra("schoolName");
        className = getIntent().getStringExtra("className");
        classId = getIntent().getStringExtra("classId");
        date = getIntent().getStringExtra("date");

        // findViews must run first, because initView dereferences every view it looks up.
        findViews();
        initView();
    }

    private void findViews() {
        tvAttend = (TextView) findViewById(R.id.tvAttend);
        tvUnAttend = (TextView) findViewById(R.id.tvUnAttend);
        tvClassName = (TextView) findViewById(R.id.tvClassName);

        gvChild = (GridViewEx) findViewById(R.id.gvChild);
        gvChildAbsence = (GridViewEx) findViewById(R.id.gvChildAbsence);

        svChild = (ScrollView) findViewById(R.id.svChild);
        svChildAbsence = (ScrollView) findViewById(R.id.svChildAbsence);
    }

    private void initView() {
        tvClassName.setText(schoolName+"/"+className);
        presenceAdapter = new ChildAdapter(presenceChildList, this);
        absenceAdapter = new ChildAdapter(absenceChildList, this);

        gvChild.setAdapter(presenceAdapter);
        gvChildAbsence.setAdapter(absenceAdapter);

        // The present tab starts visible; the absent grid keeps whatever visibility the layout
        // gives it until a tab is clicked.
        gvChild.setVisibility(View.VISIBLE);
        svChild.setVisibility(View.VISIBLE);

        tvAttend.setOnClickListener(this);
        tvUnAttend.setOnClickListener(this);

        getClassAttendDetail = new GetClassAttendDetail();
        // The empty String array becomes the params array that doInBackground casts back to
        // String[]; the request itself reads date and classId from the activity fields.
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing behind
        // them on the serial default.
        getClassAttendDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    public void back(View v) {
        finish();
    }
    
    @Override
    public void onClick(View v) {
        // The grid, its scroll view and the label colour are switched together, so exactly one
        // tab's grid shows and its label is green.
        switch (v.getId()) {
            case R.id.tvAttend: 
                gvChild.setVisibility(View.VISIBLE);
                gvChildAbsence.setVisibility(View.GONE);
                
                svChild.setVisibility(View.VISIBLE);
                svChildAbsence.setVisibility(View.GONE);
                
                tvAttend.setTextColor(getResources().getColor(R.color.grass_green));
                tvUnAttend.setTextColor(getResources().getColor(R.color.black));
                break;
                
            case R.id.tvUnAttend:
                gvChild.setVisibility(View.GONE);
                gvChildAbsence.setVisibility(View.VISIBLE);
                
                svChild.setVisibility(View.GONE);
                svChildAbsence.setVisibility(View.VISIBLE);
                
                tvAttend.setTextColor(getResources().getColor(R.color.black));
                tvUnAttend.setTextColor(getResources().getColor(R.color.grass_green));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the worker thread, and a cancelled AsyncTask skips
        // onPostExecute, so handleResult never updates views of a destroyed activity.
        if (getClassAttendDetail != null) {
            getClassAttendDetail.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Renders a list of children as avatar-plus-name cells; it reads the list it was given on
     * every call, so callers change that list and then call notifyDataSetChanged.
     */
    class ChildAdapter extends BaseAdapter {

        Context mContext;
        List<ChildInfo> childInfoList;

        public ChildAdapter(List<ChildInfo> childInfoList, Context context) {
            this.childInfoList = childInfoList;
            this.mContext = context;
        }


        @Override
        public int getCount() {
            return childInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return childInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across a refill.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A recycled cell reuses its Holder from the tag and avoids repeated findViewById; a
            // fresh cell is inflated and tagged once.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_avatar, null);
                holder = new Holder();
                holder.avatar = (CircularImage) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.name.setText(childInfoList.get(position).getName());
            // The portrait is loaded asynchronously into the avatar with the app-wide default user
            // display options, and the recycled view is rebound to the new child's URL.
            ImageLoader.getInstance().displayImage(childInfoList.get(position).getPortrait().getUrl(), holder.avatar, GroupApplication.defaultUserOptions);
            return convertView;
        }

        class Holder {
            TextView name;
            CircularImage avatar;
        }

    }
    
    
    /**
     * Raw AsyncTask: params and result are plain Objects, so doInBackground and onPostExecute cast
     * and delegate to the typed helpers below.
     */
    public class GetClassAttendDetail extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchClassAttend((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Result) result);
        }

        /**
         * Any exception from the request is printed and turned into null, which handleResult
         * treats like an unsuccessful response.
         */
        protected Result fetchClassAttend(String... params) {
            Result result = null;
            try {
                result = ApiClient.getClassAttend(getApp(), date, classId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void handleResult(Result result) {
            super.onPostExecute(result);

            // Only result code "32034" is read as data. A null result or any other code clears
            // both lists and shows zero in both labels.
            if (result != null && result.getCode().equals("32034")) {
                try {
                    JSONObject entity = (JSONObject) result.entity;
                    // With a null entity the lists and labels keep their previous contents, though
                    // the adapters are still notified.
                    if (entity != null) {
                        // A missing key counts as an empty group. For example, an entity holding a
                        // three-child "presence" array and no "absence" key gives "已出勤(3)" and
                        // "未出勤(0)".
                        if (entity.has("presence")) {
                            presenceChildList.clear();
                            presenceChildList.addAll(ChildInfo.parse(entity.getJSONArray("presence")));
                            tvAttend.setText("已出勤("+presenceChildList.size()+")");
                        } else {
                            tvAttend.setText("已出勤(0)");
                            presenceChildList.clear();
                        }

                        if (entity.has("absence")) {
                            absenceChildList.clear();
                            absenceChildList.addAll(ChildInfo.parse(entity.getJSONArray("absence")));
                            tvUnAttend.setText("未出勤("+absenceChildList.size()+")");
                        } else {
                            tvUnAttend.setText("未出勤(0)");
                            absenceChildList.clear();
                        }
                    }
                    presenceAdapter.notifyDataSetChanged();
                    absenceAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                presenceChildList.clear();
                absenceChildList.clear();
                
                tvAttend.setText("已出勤(0)");
                tvUnAttend.setText("未出勤(0)");
                
                presenceAdapter.notifyDataSetChanged();
                absenceAdapter.notifyDataSetChanged();
            }
        }

    }

}
