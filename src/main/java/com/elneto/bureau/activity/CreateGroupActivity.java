/*
 * Lets the user pick teachers for a new group (from 1, the default) or change the members of an
 * existing group (from 2, with id, name and checked members read from the intent). onCreate starts
 * GetMateTask, whose applyMates fills mMates (the full list) and mMatesSelected (the filtered,
 * sorted list the adapter shows) and builds a new adapter. The search box refilters mMatesSelected
 * from mMates, and setChecked copies membership in chekedMates onto each shown bean. The confirm
 * label sends chekedMates to CreateGroupTask or EditGroupTask, and a matching result code closes
 * the screen.
 */
package com.elneto.bureau.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.CreateGroupAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.GroupTeacherBean;
import com.elneto.bureau.utils.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * 编辑群组成员/创建群组
 */
public class CreateGroupActivity extends BaseActivity {
    private PullToRefreshListView plTeacher;// 老师列表
    private RelativeLayout rlLoading; // 正在加载中

    private View rlContent; // 加载成功后显示的内容界面
    private LinearLayout llError; // 加载失败组件
    private CreateGroupAdapter adapter;
    private SideBar sidebar;
    private EditText filterEdit;
    private TextView tvEditGroup;
    private EditText etGroupName;
    private GetMateTask mGetMateTask;
    /**
     * Full teacher list from the last load; only applyMates fills it, and filtering reads from it
     * without changing it.
     */
    private List<GroupTeacherBean> mMates = new ArrayList<GroupTeacherBean>();
    /**
     * Filtered and sorted subset of mMates; the adapter is built on this list object, so it is
     * cleared and refilled in place and then notifyDataSetChanged is called.
     */
    private List<GroupTeacherBean> mMatesSelected = new ArrayList<GroupTeacherBean>();
    /**
     * Screen mode: 1 creates a group, 2 edits one; with any other value the confirm label does
     * nothing on click.
     */
    private int from;
    /**
     * Members picked so far, matched to teachers by teacher id; in edit mode it starts as the
     * intent's list, and the same object is handed to the adapter, read by the count label and
     * sent by the submit tasks.
     */
    private List<GroupTeacherBean> chekedMates = new ArrayList<GroupTeacherBean>();
    private CreateGroupTask createGroupTask;
    private EditGroupTask editGroupTask;
    private TextView title;
    private String groupName;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // An intent without this extra opens the create screen.
        from = getIntent().getIntExtra("from", 1);// 1：创建群组，2:编辑群组
        if (from == 2) {
            groupId = getIntent().getStringExtra("groupId");
            groupName = getIntent().getStringExtra("groupName");
            chekedMates = getIntent().getParcelableArrayListExtra("checked");
        }

        // findViews must run before initView, which uses the found views; refresh(true) then
        // starts the first load with the full-screen loading view.
        findViews();
        initView();
        refresh(true);
    }

    private void findViews() {
        tvEditGroup = (TextView) findViewById(R.id.tvEditGroup);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        llError = (LinearLayout) findViewById(R.id.llError);
        rlContent = findViewById(R.id.rlContent);
        filterEdit = (EditText) findViewById(R.id.filter_edit);
        plTeacher = (PullToRefreshListView) findViewById(R.id.plTeacher);
        etGroupName = (EditText) findViewById(R.id.etGroupName);
        title = (TextView) findViewById(R.id.name);

    }

    private void initView() {
        if (from == 2) {
            title.setText("编辑群组");
            // In edit mode the label shows the preset member count at once, and the name field is
            // made non-focusable so the intent's groupName is what EditGroupTask sends.
            tvEditGroup.setText("确认(" + chekedMates.size() + ")");
            etGroupName.setText(groupName);
            etGroupName.setClickable(false);
            etGroupName.setFocusable(false);
        } else {
            title.setText("创建群组");
        }

        // Only pull-down refresh is enabled; a pull-down reloads without the full-screen loading
        // view.
        plTeacher.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        String label = getString(R.string.refresh_more);
        plTeacher.setRefreshingLabel(label, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        plTeacher.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        ListView lstv = plTeacher.getRefreshableView();
        // Over-scroll mode is set only on API levels that have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            lstv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        plTeacher.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 刷新最新数据
                refresh(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        sidebar = (SideBar) findViewById(R.id.sidebar);
        TextView floating_header = (TextView) findViewById(R.id.floating_header);
        sidebar.setTextView(floating_header);
        sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first row whose section matches the touched letter; -1 means no row
                // has it and the list stays where it is. The selection is set one past the adapter
                // position.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    plTeacher.getRefreshableView().setSelection(position + 1);
                }
            }
        });

        filterEdit = (EditText) findViewById(R.id.filter_edit);
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                try {

                    String input = s.toString();
                    // A blank query restores every teacher, re-sorted and re-marked from
                    // chekedMates.
                    if (null == input || input.trim().equals("")) {
                        // 显示所有
                        mMatesSelected.clear();
                        mMatesSelected.addAll(mMates);
                        sort();
                        setChecked();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    mMatesSelected.clear();

                    // && binds tighter than ||, so a teacher matches when a non-null name or a
                    // non-null garden contains the input as a case-sensitive substring; typing one
                    // character keeps every teacher whose name or garden includes it.
                    for (GroupTeacherBean mate : mMates) {
                        if (mate.getTeacherName() != null && mate.getTeacherName().contains(input)
                                || mate.getTeacherGarden() != null && mate.getTeacherGarden().contains(input)) {
                            mMatesSelected.add(mate);
                        }
                    }
                    // The filtered list is re-sorted and re-marked from chekedMates, so checks
                    // survive any change of query.
                    sort();
                    setChecked();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                llError.setVisibility(View.GONE);
                refresh(true);
            }
        });

        tvEditGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Create mode needs a non-blank name and at least one member; only a RUNNING
                // create request blocks a new one.
                if (from == 1) {
                    if (etGroupName.getText().toString().trim().equals("")) {
                        Toast.makeText(CreateGroupActivity.this, "请输入群组名", Toast.LENGTH_SHORT).show();
                    } else if (chekedMates.size() == 0) {
                        Toast.makeText(CreateGroupActivity.this, "请选择至少一位群成员", Toast.LENGTH_SHORT).show();
                    } else if (createGroupTask == null || createGroupTask.getStatus() != AsyncTask.Status.RUNNING) {
                        createGroupTask = new CreateGroupTask(etGroupName.getText().toString().trim(), chekedMates);
                        createGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (from == 2) {
                    // Edit mode checks only the member count, since the name field cannot be
                    // edited here.
                    if (chekedMates.size() == 0) {
                        Toast.makeText(CreateGroupActivity.this, "请选择至少一位群成员", Toast.LENGTH_SHORT).show();
                    } else if (editGroupTask == null || editGroupTask.getStatus() != AsyncTask.Status.RUNNING) {
                        editGroupTask = new EditGroupTask(groupId, groupName,chekedMates);
                        editGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    /**
     * 刷新数据
     */
    private void refresh(boolean showProgress) {
        // Any earlier query is dropped before the reload starts.
        filterEdit.setText("");
        // A new load starts only when none exists or the last one has FINISHED, so pulling during
        // a load does not start a second request.
        if (mGetMateTask == null || mGetMateTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetMateTask = new GetMateTask(showProgress);
            mGetMateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads all teachers; showProgress picks between the full-screen loading view and the
     * pull-to-refresh indicator alone.
     */
    private class GetMateTask extends AsyncTask<Integer, Exception, Result> {
        boolean showProgress;

        public GetMateTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                showLoading();
            }
        }

        @Override
        protected Result doInBackground(Integer... params) {
            // Any exception yields null, which applyMates shows as the error view.
            try {
                return ApiClient.getClustorUser(getApp());
            } catch (Exception e) {
                this.publishProgress(e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            applyMates(result);
        }

        protected void applyMates(Result res) {
            // Both lists are emptied before the result is checked, so a failed reload leaves no
            // old teachers in them.
            mMates.clear();
            mMatesSelected.clear();

            if (null != res && res.entity != null) {
                try {
                    // Only this result code loads teachers; another code with a non-null entity
                    // still reaches showContent with an empty list.
                    if ("32103".equals(res.getCode())) {
                        JSONArray mateList = (JSONArray) res.entity;
                        if (mateList != null) {
                            List<GroupTeacherBean> mates = GroupTeacherBean.parse(mateList);
                            mMates.addAll(mates);
                            mMatesSelected.addAll(mates);
                            sort();
                        }
                    }
                    // A new adapter is built on each load, with a listener that rewrites the
                    // confirm label from the current size of chekedMates, e.g. "确认(3)" when it
                    // holds three teachers.
                    setChecked();
                    adapter = new CreateGroupAdapter(CreateGroupActivity.this, mMatesSelected,
                            new OnMateCheckedChangeListener() {

                                @Override
                                public void mateCheckedChange() {
                                    tvEditGroup.setText("确认(" + chekedMates.size() + ")");
                                }
                            });
                    adapter.setCheckGroupTeacherBeans(chekedMates);
                    plTeacher.setAdapter(adapter);
                    showContent();
                } catch (Exception e) {
                    showError();
                    e.printStackTrace();
                }
            } else {
                showError();

            }
            // The pull indicator is stopped on every path, success or failure.
            plTeacher.onRefreshComplete();
        }
    }

    /**
     * 创建群组
     */
    private class CreateGroupTask extends AsyncTask<Integer, Exception, Result> {
        private String groupName;
        private List<GroupTeacherBean> checkedTeachers;

        public CreateGroupTask(String groupName, List<GroupTeacherBean> checkedTeachers) {
            this.groupName = groupName;
            this.checkedTeachers = checkedTeachers;
        }

        @Override
        protected Result doInBackground(Integer... params) {
            try {
                // Sends the trimmed name and the picked teachers; an exception gives null and the
                // failure toast.
                return ApiClient.createGroupTask(getApp(), groupName, checkedTeachers);
            } catch (Exception e) {
                this.publishProgress(e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            onCreateResult(result);
        }

        protected void onCreateResult(Result res) {
            // A null result shows a failure message and a null entity gives no feedback; the
            // screen stays open in both cases.
            if (null == res) Toast.makeText(CreateGroupActivity.this, "创建群组失败", Toast.LENGTH_SHORT).show();
            if (null != res && res.entity != null) {
                try {
                    // On this code the server message is shown and the screen closes; any other
                    // code shows the message and keeps the selection for another try.
                    if ("32107".equals(res.getCode())) {
                        Toast.makeText(CreateGroupActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(CreateGroupActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 编辑群成员
     */
    private class EditGroupTask extends AsyncTask<Integer, Exception, Result> {
        private String groupId;
        private String groupName;
        private List<GroupTeacherBean> checkedTeachers;

        public EditGroupTask(String groupId, String groupName, List<GroupTeacherBean> checkedTeachers) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.checkedTeachers = checkedTeachers;
        }

        @Override
        protected Result doInBackground(Integer... params) {
            try {
                // Sends the id and name taken from the intent together with the picked teachers.
                return ApiClient.editGroupTask(getApp(), groupId, groupName, checkedTeachers);
            } catch (Exception e) {
                this.publishProgress(e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            onEditResult(result);
        }

        protected void onEditResult(Result res) {
            // Same handling as onCreateResult with its own failure text and result code; a null
            // entity gives no feedback.
            if (null == res) Toast.makeText(CreateGroupActivity.this, "编辑群组失败", Toast.LENGTH_SHORT).show();
            if (null != res && res.entity != null) {
                try {
                    if ("32110".equals(res.getCode())) {
                        Toast.makeText(CreateGroupActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(CreateGroupActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 给群组成员设置选中状态
     */
    private void setChecked() {
        // Marks each shown teacher checked when its id equals the id of any entry in chekedMates,
        // else unchecked; e.g. shown ids A, B, C with chekedMates holding B leave only B checked.
        // Only mMatesSelected is touched, so teachers hidden by the filter keep their old flag
        // until shown again.
        for (int i = 0; i < mMatesSelected.size(); i++) {
            boolean isCheck = false;
            for (int j = 0; j < chekedMates.size(); j++) {
                if (mMatesSelected.get(i).getTeacherId()
                        .equals(chekedMates.get(j).getTeacherId())) {
                    isCheck = true;
                }
            }
            mMatesSelected.get(i).setChecked(isCheck);
        }
    }

    /**
     * 显示加载中
     */
    private void showLoading() {
        // After each of these three show methods exactly one of the content, error and loading
        // views is visible.
        rlContent.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);
    }

    /**
     * 内容区显示
     */
    private void showContent() {
        rlContent.setVisibility(View.VISIBLE);
        llError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * 显示获取联系人失败
     */
    private void showError() {
        rlContent.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
    }

    private void sort() {
        // Teachers whose first pinyin is '#' go after all others and tie with each other; the rest
        // order by full pinyin string, e.g. "li" before "wang". An exception in the comparison
        // counts as a tie.
        Collections.sort(mMatesSelected, new Comparator<GroupTeacherBean>() {
            @Override
            public int compare(GroupTeacherBean lhs, GroupTeacherBean rhs) {
                try {
                    if (lhs.getFirstPinYin() == '#') {
                        return rhs.getFirstPinYin() == '#' ? 0 : 1;
                    } else if (rhs.getFirstPinYin() == '#') {
                        return -1;
                    } else if (lhs != null && rhs != null) {
                        return lhs.getPinYin().compareTo(rhs.getPinYin());
                    }
                } catch (Exception e) {

                }
                return 0;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the load means its onPostExecute, and so applyMates, does not run after the
        // screen is gone.
        if (mGetMateTask != null)
            mGetMateTask.cancel(true);
        super.onDestroy();
    }

    // 监听群组成员的选取
    public interface OnMateCheckedChangeListener {
        // 选取数量变化
        void mateCheckedChange();
    }

    /**
     * Public with a single View parameter, the shape Android needs for a click handler named in a
     * layout.
     */
    public void back(View v) {
        finish();
    }
}
