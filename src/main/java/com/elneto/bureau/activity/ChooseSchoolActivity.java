/*
 * Lets the user choose which schools, and which of three audience checkboxes, a post goes to, and
 * returns that choice to the calling screen. onCreate reads the preselected school IDs and type
 * from the intent. It then either restores the school list from saved state or fetches it on a
 * background task, which flags the preselected schools and installs the list adapter. The adapter
 * keeps a running "(selected/total)" count in step with each school's selected flag, through row
 * taps and through the select-all, select-none and invert popup. The finish button turns the
 * checkboxes into one number and returns it together with the selected IDs.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.bean.School;
import com.elneto.bureau.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 选择学校页面
 */
public class ChooseSchoolActivity extends BaseActivity {

    private TextView tvFinish;
    private ListView lvSchool;
    SchoolsAdapter schoolsAdapter;

    /**
     * Holds the preselected IDs from the intent, and the two-argument adapter constructor reads it
     * to pick the default selection. On finish it is cleared and refilled with the IDs of every
     * selected school, which are then returned.
     */
    private ArrayList<String> schoolIds = new ArrayList<String>();

    /**
     * Only created when there is no saved list to restore.
     */
    GetSchoolsTask mGetSchoolsTask;

    private PopupWindow popupWindow;

    private ListView popuplist;

    private CheckBox gardenBox;
    private CheckBox parentBox;
    private CheckBox teacherBox;
    private int mType = 0;   //0表示三个都没有，1表示校园，2表示教师，3表示校园和教师，4表示家长，5表示家长和校园，6表示家长和教师，7表示三个都有

    /**
     * Type passed in by the previous screen under "type". It defaults to 0 when the extra is
     * absent, and initView uses it to pre-check the boxes.
     */
    private int startType = 0;


    /**
     * Shows "(selected/total)" for the school list. The row around it opens the selection popup
     * and is hidden when the list is empty.
     */
    private TextView mSelectChildCounter;
    private RelativeLayout mSelectChildOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_school);

        // getStringArrayListExtra returns null when the extra is missing, hence the fallback on
        // the next line.
        schoolIds = getIntent().getStringArrayListExtra("schoolIds");
        if(schoolIds == null) schoolIds = new ArrayList<String>();
        startType = getIntent().getIntExtra("type",0);   // 从上一级面页传过来的已选类型
        findViews();
        // After a recreate with a loaded list, the list and each school's selected flag come from
        // the saved bundle, so the server is not asked again; otherwise the list is fetched anew.
        // The count is rebuilt from the flags so the "(n/total)" label matches.
        if (savedInstanceState != null && savedInstanceState.containsKey("schools")) {
            mSchool.clear();
            mSchool.addAll(savedInstanceState.<School>getParcelableArrayList("schools"));
            int selectCount = 0;
            for (int i = 0;i < mSchool.size();i++) {
                if(mSchool.get(i).selected()) {
                    selectCount++;
                }
            }
            // The three-argument constructor is used because the restored flags already hold the
            // selection. The two-argument one would reapply the defaults.
            schoolsAdapter = new SchoolsAdapter(this, mSchool,selectCount);

            lvSchool.setAdapter(schoolsAdapter);
        } else {
            // first run
            mGetSchoolsTask = new GetSchoolsTask();
            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            mGetSchoolsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs before the fetch has finished, so the popup handler it installs must cope with
        // schoolsAdapter still being null.
        initView();
    }

    /**
     * The single list shared by the activity, the adapter and the saved state. As a field
     * initializer, it already exists when onCreate runs.
     */
    ArrayList<School> mSchool = new ArrayList<School>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved only once an adapter exists, meaning it was loaded or restored. A
        // recreate before that point fetches the list again.
        if (schoolsAdapter != null) {
            outState.putParcelableArrayList("schools", mSchool);
        }
    }

    private void findViews() {
        tvFinish = (TextView) findViewById(R.id.tvFinish);
        lvSchool = (ListView) findViewById(R.id.lvSchool);
        mSelectChildCounter = (TextView)findViewById(R.id.selected_child_counter);
        mSelectChildOption = (RelativeLayout)findViewById(R.id.select_child_option);

        gardenBox = (CheckBox)findViewById(R.id.garden_checkbox);
        parentBox = (CheckBox)findViewById(R.id.parent_checkbox);
        teacherBox = (CheckBox)findViewById(R.id.teacher_checkbox);
    }

    private void initView() {
        //根据上一级页面传来的类型设置三类身份的勾选状态
        switch(startType){
            case 0:
                gardenBox.setChecked(true);
                break;
            case 1:
                gardenBox.setChecked(true);
                break;
            case 2:
                teacherBox.setChecked(true);
                break;
            case 3:
                gardenBox.setChecked(true);
                teacherBox.setChecked(true);
                break;
            case 4:
                parentBox.setChecked(true);
                break;
            case 5:
                gardenBox.setChecked(true);
                parentBox.setChecked(true);
                break;
            case 6:
                teacherBox.setChecked(true);
                parentBox.setChecked(true);
                break;
            case 7:
                gardenBox.setChecked(true);
                teacherBox.setChecked(true);
                parentBox.setChecked(true);
                break;
        }

        //个人选择框中的选项弹出框
        View contentView = LayoutInflater.from(this).inflate(R.layout.mi_postgrow_popup,null);
        popuplist = (ListView) contentView.findViewById(R.id.popup_title_list);
        popuplist.setAdapter(new SelectChildOptAdapter(this));
        popuplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list has not loaded yet, so there is nothing to select and the popup just
                // closes.
                if (schoolsAdapter == null) {
                    popupWindow.dismiss();
                    return;
                }
                // Positions follow the order of the labels in SelectChildOptAdapter: select all,
                // select none, invert.
                switch(position) {
                    case 0:schoolsAdapter.chooseAll();
                        popupWindow.dismiss();
                        break;
                    case 1:schoolsAdapter.chooseNothing();
                        popupWindow.dismiss();
                        break;
                    case 2:schoolsAdapter.chooseOthers();
                        popupWindow.dismiss();
                        break;
                }

                // Redraws the visible rows so their check icons match the new flags. The counter
                // label was already updated inside the choose methods.
                schoolsAdapter.notifyDataSetChanged();

            }
        });


        //设置弹出框属性
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // A background drawable is set because, on older platform versions, a PopupWindow without
        // one ignores outside touches and the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);


        //弹出选择框的文字视图
        final TextView chooseOptionView = (TextView) findViewById(R.id.choose_option);
        mSelectChildOption.setVisibility(View.VISIBLE);
        chooseOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!popupWindow.isShowing()) {
                    // The popup is shifted 100dp to the left of the label and 10px up. Clicks
                    // while it is already showing are ignored.
                    popupWindow.showAsDropDown(chooseOptionView, -DisplayUtils.Dp2Px(ChooseSchoolActivity.this, 100), -10);
                }
            }
        });

        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mSchool is always non-null, so the real checks are the audience type below and
                // the list size.
                if(mSchool != null){

                    judgeType();  //判断三个身份的勾选情况，根据情况设置
                    if(mType == 0){
                        Toast.makeText(ChooseSchoolActivity.this,"请选择发布对象", Toast.LENGTH_SHORT).show();
                    } else {
                        // With an empty list, for example before loading finishes, the click does
                        // nothing.
                        if(mSchool.size()> 0){
                            // The IDs are rebuilt from the current flags, so schools the user
                            // unticked drop out. The result uses the same "type" and "schoolIds"
                            // keys as the incoming intent, so the caller can pass it straight back
                            // next time.
                            schoolIds.clear();
                            for(int n = 0; n < mSchool.size(); n++){
                                if(mSchool.get(n).selected()){
                                    schoolIds.add(mSchool.get(n).getSchool_id());
                                }
                            }
                            if(schoolIds.size() > 0){
                                Intent retData = new Intent();
                                retData.putExtra("type",mType);
                                retData.putStringArrayListExtra("schoolIds", schoolIds);
                                setResult(RESULT_OK, retData);
                                finish();
                            } else{
                                Toast.makeText(ChooseSchoolActivity.this,"请至少选择一个学校", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Each box adds a fixed weight: the garden box 1, the teacher box 2, the parent box 4, and
     * mType is their sum. For example, garden plus parent gives 1 + 4 = 5. All eight combinations
     * are covered, so mType is always reassigned.
     */
    private void judgeType(){

        if(gardenBox.isChecked() && !teacherBox.isChecked() && !parentBox.isChecked()){
            mType = 1;
        } else if(!gardenBox.isChecked() && teacherBox.isChecked() && !parentBox.isChecked()){
            mType = 2;
        } else if(gardenBox.isChecked() && teacherBox.isChecked() && !parentBox.isChecked()){
            mType = 3;
        } else if(!gardenBox.isChecked() && !teacherBox.isChecked() && parentBox.isChecked()){
            mType = 4;
        }  else if(gardenBox.isChecked() && !teacherBox.isChecked() && parentBox.isChecked()){
            mType = 5;
        } else if(!gardenBox.isChecked() && teacherBox.isChecked() && parentBox.isChecked()){
            mType = 6;
        } else if(gardenBox.isChecked() && teacherBox.isChecked() && parentBox.isChecked()){
            mType = 7;
        } else if(!gardenBox.isChecked() && !teacherBox.isChecked() && !parentBox.isChecked()){
            mType = 0;
        }

    }

    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED and keeps its
     * earlier choice.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Loads the school list off the main thread. Its Notice parameters are passed to fetchSchools,
     * which does not read them.
     */
    class GetSchoolsTask extends AsyncTask<Notice, Object, Object> {

        boolean failed;

        @Override
        protected Object doInBackground(Notice... params) {
            return fetchSchools(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // On a failed fetch the result is null. Reading its entity then throws inside
            // loadSchools, where the exception is caught.
            loadSchools((Result) result);
        }

        protected void loadSchools(Result result) {
            try{
                // Appends the parsed schools to the shared list. A null result, or an entity that
                // is not a JSONArray, throws here and shows the network error toast.
                mSchool.addAll(School.parse((JSONArray) result.entity));
                //根据已经选择的学校ID进行对应的状态设置
                for(int n = 0; n < mSchool.size(); n++){
                    for(int m = 0; m < schoolIds.size(); m++){

                        // Flags each school whose ID appears in schoolIds. For example, IDs [a, c]
                        // against schools a, b, c flag a and c.
                        if(mSchool.get(n).getSchool_id().equals(schoolIds.get(m))){

                            mSchool.get(n).setSelected(true);
                        }
                    }
                }

                // The two-argument constructor either keeps these flags or, when no IDs were
                // passed in, selects every school.
                schoolsAdapter = new SchoolsAdapter(ChooseSchoolActivity.this, mSchool);
                lvSchool.setAdapter(schoolsAdapter);
            } catch (Exception e){
                Toast.makeText(ChooseSchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // fetchSchools publishes the caught exception as progress. This callback runs on the
            // main thread, so it can show the toast.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                failed = true;
                Toast.makeText(ChooseSchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }

        protected Result fetchSchools(Notice... params) {
            Result result=null;
            try {
                // Runs on the worker thread. Any exception is reported through publishProgress,
                // and null is returned.
                result = ApiClient.getSchoolsBeginPost(getApp());
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(e);
            }
            return result;
        }
    }

    /**
     * Draws one row per school with a check icon and flips the school's selected flag on tap. It
     * also owns the selected count shown in the counter label, which every selection change must
     * update together with the flags.
     */
    class SchoolsAdapter extends BaseAdapter {

        Context mContext;

        public SchoolsAdapter(Context c, List<School> schools) {
            mContext = c;
            this.schools = schools;

            if(schoolIds.size() > 0){     //当已经有学校被选择时，以已选学校的数量为准
                // The count is taken as the number of passed-in IDs, not counted from the flags
                // set in loadSchools.
                mSelectChildCount = schoolIds.size();
            }else {     //当第一次进入选择学校界面时，默认全选
                for(int i = 0; i < this.schools.size(); i++){
                    this.schools.get(i).setSelected(true);
                }
                mSelectChildCount = schools.size();
            }

            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + schools.size() + ")");

            // With no schools, the select-all/none/invert row is hidden.
            if(schools.size() == 0){
                mSelectChildOption.setVisibility(View.GONE);
            }
        }

        /**
         * Used when restoring. The caller has already counted the selected flags and passes that
         * number in.
         */
        public SchoolsAdapter(Context c, List<School> schools,int selectCount) {
            mContext = c;
            this.schools = schools;
            mSelectChildCount = selectCount;

            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + schools.size() + ")");

            if(schools.size() == 0){
                mSelectChildOption.setVisibility(View.GONE);
            }
        }


        List<School> schools;
        /**
         * Changed incrementally by row taps and chooseOthers, and reset by chooseAll and
         * chooseNothing.
         */
        int mSelectChildCount = 0;

        public List<School> getmChildren() {
            return mSchool;
        }

        public void setmChildren(List<School> schools) {
            this.schools = schools;
        }

        public void chooseAll() {

            for(int j = 0; j < schools.size(); j++){
                schools.get(j).setSelected(true);
            }
            mSelectChildCount = schools.size();
            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + schools.size() + ")");
        }

        public void chooseNothing() {
            for(int j = 0; j < schools.size(); j++){
                schools.get(j).setSelected(false);
            }
            mSelectChildCount = 0;
            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + schools.size() + ")");
        }

        /**
         * Each flag is flipped and the count adjusted per school. For example, with 5 schools and
         * 2 selected, the count goes 2 to 0 for the selected ones, then up to 3 for the others,
         * giving "(3/5)".
         */
        public void chooseOthers() {
            for(int j = 0; j < schools.size(); j++){
                if(schools.get(j).selected()){
                    schools.get(j).setSelected(false);
                    mSelectChildCount--;
                }
                else{
                    schools.get(j).setSelected(true);
                    mSelectChildCount++;
                }
            }
            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + schools.size() + ")");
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
            // The position doubles as the row ID, since schools carry no numeric ID here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item_school, null);
                RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.ll_choose_school);
                ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.isselected);//是被选择
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_school_name);
                holder.layout = layout;
                holder.selectedIcon = selectedIcon;
                layout.setTag(holder);
                // Attached once per inflated row. It reads the holder from the tag, so a recycled
                // row toggles whichever school getView bound to it last.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Holder holder = (Holder) v.getTag();
                        holder.school.setSelected(!holder.school.selected());
                        if (holder.school.selected()) {
                            holder.selectedIcon.setImageResource(R.drawable.icon_checked);
                            mSelectChildCount++;
                            // The total comes from mSchool, the same list this adapter was given.
                            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + mSchool.size() + ")");
                        } else {
                            holder.selectedIcon.setImageResource(R.drawable.icon_unchecked);
                            mSelectChildCount--;
                            mSelectChildCounter.setText("(" + mSelectChildCount + "/" + mSchool.size() + ")");
                        }
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Rebinding the school on every call keeps recycled rows and their click handler
            // pointing at the current position.
            holder.school = mSchool.get(position);
            holder.nameView.setText(holder.school.getName());

            if (holder.school.selected()) {
                holder.selectedIcon.setImageResource(R.drawable.icon_checked);
            } else {
                holder.selectedIcon.setImageResource(R.drawable.icon_unchecked);
            }

            return convertView;
        }

        class Holder {
            RelativeLayout layout;
            TextView nameView;
            ImageView selectedIcon;
            School school;
        }

    }
    /**
     * Supplies the three fixed popup entries: select all, select none and invert. Their order must
     * match the position switch in initView's item click handler.
     */
    class SelectChildOptAdapter extends BaseAdapter{
        Context mContext;
        ArrayList<String> chooseoption = new ArrayList<String>();
        public SelectChildOptAdapter(Context context){
            this.mContext = context;
            chooseoption.add("全选");
            chooseoption.add("全不选");
            chooseoption.add("反选");
        }

        @Override
        public int getCount() {
            return chooseoption.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler uses only the position, so no item object or ID is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.mi_popup_postgrowitem, null);
                ImageView iconView = (ImageView)convertView.findViewById(R.id.child_popup_img);
                TextView labelView = (TextView)convertView.findViewById(R.id.child_name);
                holder = new Holder();
                holder.icon = iconView;
                holder.label = labelView;
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }
            // Each position gets its own icon. Positions beyond 2 never occur, because only three
            // labels exist.
            if(position == 0){
                holder.icon.setImageResource(R.drawable.chooseoption_all);
            }else if(position == 1){
                holder.icon.setImageResource(R.drawable.chooseoption_nothing);
            }else if(position == 2){
                holder.icon.setImageResource(R.drawable.chooseoption_others);
            }
            holder.label.setText(chooseoption.get(position));
            holder.label.setTextSize(15);
            holder.label.setTextColor(Color.WHITE);

            return convertView;
        }

        class Holder{
            ImageView icon;
            TextView label;
        }
    }

}
