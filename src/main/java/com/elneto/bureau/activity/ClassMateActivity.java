/*
 * Lists the members of one class sorted by pinyin, with a name filter and an A–Z sidebar for
 * jumping. GetClassmateTask loads the members into mMates, the full set, and into mMatesSelected,
 * the subset the list adapter shows. Filtering rebuilds mMatesSelected from mMates, re-sorts it
 * and refreshes the adapter; a load replaces both lists and installs a new adapter. refresh()
 * starts at most one task at a time, and the three show methods switch between the loading,
 * content and error panes. The first load runs from onCreate; later loads come from pull-down or
 * the error view's reload button.
 */
package com.elneto.bureau.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ClassmateListViewAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.utils.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class ClassMateActivity extends BaseActivity {

    private String classId;
    private String schoolName;
    private String className;
    private PullToRefreshListView mprlMate;// 班级成员Listview
    private LinearLayout llError; 
    private TextView tvGartenName;
    private RelativeLayout rlLoading;
    
    private View rlContent;
    

    /**
     * Null until the first load reaches handleResult; each load replaces it with a new adapter
     * over mMatesSelected.
     */
    private ClassmateListViewAdapter mMateAdapter;// 班级成员ListviewAdapter
    /**
     * Every member from the last load; the filter always searches this list, never the filtered
     * one.
     */
    private List<ChildInfo> mMates = new ArrayList<ChildInfo>();
    /**
     * The filtered and sorted subset that is actually displayed; it is edited in place, so the
     * adapter built around it sees each change.
     */
    private List<ChildInfo> mMatesSelected;
    /**
     * Reset to 1 at the start of every load.
     */
    private int mPage = 1;
    private SideBar sidebar;

    private View child_empty;
    private TextView child_count;
    private EditText filterEdit;
    
    
    private GetClassmateTask mGetClassmateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_mate);
        classId = getIntent().getStringExtra("classId");
        schoolName = getIntent().getStringExtra("schoolName");
        className = getIntent().getStringExtra("className");

        initView();

        // Starts as a copy of mMates, which is still empty here; the first load fills both.
        mMatesSelected = new ArrayList<ChildInfo>();
        mMatesSelected.addAll(mMates);

        sort();

        // The first load shows the loading pane and has no delay.
        refresh(true, false);
    }

    private void initView() {
        
        rlContent = findViewById(R.id.rlContent);
        
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        
        llError = (LinearLayout) findViewById(R.id.llError);

        // 班级成员ListView初始化
        mprlMate = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_classmate);
        
        child_empty = findViewById(R.id.child_empty);

        tvGartenName= (TextView) findViewById(R.id.tvGartenName);
        tvGartenName.setText(" "+schoolName+"-"+className);
        
        // Only pull-down triggers a load; onPullUpToRefresh below does nothing.
        mprlMate.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

        String label = getString(R.string.refresh_more);
        child_count = (TextView) findViewById(R.id.child_count);
        mprlMate.setRefreshingLabel(label, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mprlMate.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mprlMate.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);

        mprlMate.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down keeps the current list on screen instead of switching to the loading
                // pane, and waits two seconds in the background before fetching.
                refresh(false, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        // 右边字头栏初始化
        sidebar = (SideBar) findViewById(R.id.sidebar);
        TextView floatingHeader = (TextView) findViewById(R.id.floating_header);
        sidebar.setTextView(floatingHeader);
        sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = mMateAdapter.getPositionForSection(s.charAt(0));
                // getPositionForSection returns -1 when no shown name falls under the touched
                // letter, and the selection is then left alone. Otherwise the row one past that
                // position is selected, e.g. a first 'C' entry at adapter position 4 selects row
                // 5.
                if (position != -1) {
                    mprlMate.getRefreshableView().setSelection(position + 1);
                }
            }
        });

        filterEdit = (EditText) findViewById(R.id.filter_edit);
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String key = s.toString();
                    // A blank or whitespace-only key restores every member. Otherwise the
                    // untrimmed key is matched as a case-sensitive substring of each name, and
                    // children with a null name are skipped.
                    if (key != null && !key.trim().equals("")) {
                        mMatesSelected.clear();
                        for (ChildInfo mate : mMates) {
                            if (mate.getName() != null && mate.getName().contains(key)) {
                                mMatesSelected.add(mate);
                            }
                        }
                        sort();
                        mMateAdapter.notifyDataSetChanged();
                    } else {
                        mMatesSelected.clear();
                        mMatesSelected.addAll(mMates);
                        sort();
                        mMateAdapter.notifyDataSetChanged();
                    }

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
        
        // Reloading hides the error pane first and then shows the loading pane, as on the first
        // load.
        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                llError.setVisibility(View.GONE);
                refresh(true, false);
            }
        });

    }

    /**
     * 姓名首字母排序，按A-Z顺序排出来
     */
    private void sort() {
        // Names whose first pinyin letter is '#' sort after all others, and the rest are ordered
        // by their full pinyin string. For example, children with first letters Z, #, A come out
        // as A, Z, #.
        Collections.sort(mMatesSelected, new Comparator<ChildInfo>() {
            @Override
            public int compare(ChildInfo lhs, ChildInfo rhs) {
                try {
                    if (lhs.getFirstPinYin() == '#') {
                        return rhs.getFirstPinYin() == '#' ? 0 : 1;
                    } else if (rhs.getFirstPinYin() == '#') {
                        return -1;
                    } else {
                        return (lhs != null && rhs != null) ? lhs.getPinYin().compareTo(rhs.getPinYin()) : 0;
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        });
    }

    private void refresh(boolean showLoading, boolean delay) {
        // A request is started only when no task exists or the last one has finished; a call while
        // one is running is ignored.
        if (mGetClassmateTask == null || mGetClassmateTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetClassmateTask = new GetClassmateTask(showLoading, delay);
            mGetClassmateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Each of the three pane methods makes exactly one of content, error and loading visible and
     * hides the other two.
     */
    private void showLoading() {
        rlContent.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        rlContent.setVisibility(View.VISIBLE);
        llError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
    }

    private void showError() {
        rlContent.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (mGetClassmateTask != null) {
            mGetClassmateTask.cancel(true);
        }
        super.onDestroy();
    }

    // 获得班级成员信息异步调用类
    private class GetClassmateTask extends AsyncTask<Integer, Object, Result> {
        /**
         * showLoading selects the loading pane before the fetch; delay adds a two-second wait on
         * the worker thread.
         */
        boolean showLoading;
        boolean delay;

        public GetClassmateTask(boolean showLoading, boolean delay) {
            this.showLoading = showLoading;
            this.delay = delay;
        }

        @Override
        protected void onPreExecute() {
            if (showLoading) {
                showLoading();
            }
        }

        @Override
        protected Result doInBackground(Integer... params) {
            Result result = null;
            try {
                mPage = 1;

                // cancel(true) from onDestroy interrupts this sleep, and the resulting
                // InterruptedException lands in the catch, leaving the result null.
                if (delay) {
                    Thread.sleep(2000);
                }

                result = ApiClient.getClassmates(getApp(), classId);

            } catch (Exception e) {
                // The exception is passed to publishProgress, and the result stays null, so
                // handleResult shows the error pane.
                publishProgress(e);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        protected void handleResult(Result result) {
            // Both lists are emptied before the result is checked, so a failed load leaves nothing
            // behind the error pane.
            mMates.clear();
            mMatesSelected.clear();
            
            if (result == null || result.entity == null) {
                showError();
            } else {
                try {
                    // "20005" reveals the empty view; "20004" is the only code whose entity is
                    // parsed. Any other code still gets a new adapter over the empty list and the
                    // content pane.
                    if ("20005".equals(result.getCode())) {
                        child_empty.setVisibility(View.VISIBLE);
                        mprlMate.setEmptyView(child_empty);
                    }
                    JSONArray entity = null;
                    if ("20004".equals(result.getCode())) {
                        child_empty.setVisibility(View.GONE);
                        entity = (JSONArray) result.entity;
                        List<ChildInfo> children = null;
                        if (entity != null) {
                            children = ChildInfo.parse(entity);
                            // The count label is only updated when there is at least one child, so
                            // an empty result leaves it unchanged.
                            if (children.size() > 0) {
                                child_count.setVisibility(View.VISIBLE);
                                child_count.setText("(" + children.size() + "人)");
                            }

                            mMates.addAll(children);
                            // A load refills the displayed list with every member, even if the
                            // filter box still holds text.
                            mMatesSelected.addAll(children);
                            sort();
                        }

                    }
                    // The new adapter wraps mMatesSelected itself, the same object the filter
                    // watcher edits in place.
                    mMateAdapter = new ClassmateListViewAdapter(ClassMateActivity.this, mMatesSelected);

                    mprlMate.setAdapter(mMateAdapter);
                    showContent();
                } catch (Exception e) {
                    showError();
                    e.printStackTrace();
                }
            }

            // Runs on every path, including errors, so the pull-down indicator always stops.
            mprlMate.onRefreshComplete();
        }

    }

    public void back(View v) {
        finish();
    }
}
