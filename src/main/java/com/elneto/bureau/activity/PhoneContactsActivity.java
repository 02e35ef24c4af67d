/*
 * Shows a searchable list of schools fetched through ApiClient and opens TeacherContactActivity
 * for the tapped school. onCreate binds the views, and initView then wires the listeners and
 * starts a first load with the loading overlay shown. Pull-to-refresh starts a silent load, and
 * the error panel's reload button starts a visible one. Each load runs a GetNewDataTask that fills
 * schools with the full result. It then copies the entries matching the current search text into
 * searchList, which is the list the adapter actually renders.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ContactSchoolAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.School;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PhoneContactsActivity extends BaseActivity {

    private LinearLayout llError;
    private RelativeLayout rlGetting;

    private PullToRefreshListView schoolList;
    private ListView listView;

    /**
     * Full list from the last successful load; only searchList is shown, so every change to
     * searchList must be followed by adapter.notifyDataSetChanged().
     */
    private List<School> schools;
    private ContactSchoolAdapter adapter;
    private EditText etSearch;
    private List<School> searchList = new ArrayList<>();
    /**
     * Last non-blank search text applied, or empty for no filter; a reload reapplies it so results
     * keep matching the search box.
     */
    private String searchChar = "";
    private LinearLayout no_search_notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contacts);
        findViews();
        initView();
    }

    private void findViews() {
        schoolList = (PullToRefreshListView) findViewById(R.id.school_list);
        llError = (LinearLayout) findViewById(R.id.webview_error);
        rlGetting = (RelativeLayout) findViewById(R.id.getting);
        etSearch = (EditText) findViewById(R.id.etSearch);
        no_search_notice = (LinearLayout) findViewById(R.id.no_search_notice);
    }

    private void initView() {
        listView = schoolList.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        schoolList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        schools = new ArrayList<School>();
        // The adapter is bound to searchList, not schools, so clicks must index into searchList as
        // well.
        adapter = new ContactSchoolAdapter(this, searchList);
        schoolList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refreshes are silent: no loading overlay, and the task waits two seconds before
                // fetching.
                mGetNewDataTask = new GetNewDataTask(true);
                mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by the pull-to-refresh header
                Intent intent = new Intent(PhoneContactsActivity.this, TeacherContactActivity.class);
                // For example, tapping the first school yields position 1, which maps to
                // searchList index 0.
                intent.putExtra("schoolId", searchList.get(position - 1).getSchool_id());
                intent.putExtra("schoolName", searchList.get(position - 1).getName());
                startActivity(intent);
            }
        });
        schoolList.setAdapter(adapter);

        // The first load is not silent, so the loading overlay is visible until a result arrives.
        mGetNewDataTask = new GetNewDataTask(false);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                try {
                    // This local shadows the field of the same name, which is updated separately
                    // below.
                    String searchChar = s.toString();
                    // Blank or whitespace-only text restores the full list; non-blank text is
                    // matched untrimmed, so surrounding spaces must appear in the name.
                    if (searchChar == null || searchChar.trim().equals("")) {
                        searchList.clear();
                        searchList.addAll(schools);
                        PhoneContactsActivity.this.searchChar = "";
                        PhoneContactsActivity.this.adapter.notifyDataSetChanged();
                    } else {
                        searchList.clear();
                        for (School item : schools) {
                            // Case-sensitive substring match; schools with a null name never match
                            // a non-blank search.
                            if (item.getName() != null && item.getName().contains(searchChar)) {
                                searchList.add(item);
                            }
                        }
                        // The "no results" view is only installed once a non-blank search has been
                        // typed.
                        schoolList.setEmptyView(no_search_notice);
                        PhoneContactsActivity.this.searchChar = searchChar;
                        PhoneContactsActivity.this.adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Hides the list and overlay and shows the error panel; each call replaces the reload button's
     * listener rather than adding another.
     */
    private void setErrorView() {
        listView.setVisibility(View.GONE);
        rlGetting.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGetNewDataTask = new GetNewDataTask(false);
                mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    public void back(View view) {
        finish();
    }

    /**
     * Only the most recently started task is kept here, so it is the one onDestroy cancels.
     */
    GetNewDataTask mGetNewDataTask;

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so no views
        // are touched after the activity is gone.
        if (mGetNewDataTask != null)
            mGetNewDataTask.cancel(true);
        super.onDestroy();
    }

    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {

        boolean silent = true;

        public GetNewDataTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            if (!silent) {
                rlGetting.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchContactSchools(params);
        }

        protected void handleResult(Result result) {

            // A missing result or missing payload counts as a failed load.
            if (result == null || result.entity == null) {
                setErrorView();
            } else {
                // Only the code "40802" is treated as success; any other code shows the error
                // panel plus the server's message as a toast.
                if (result != null && result.getCode().equals("40802")) {
                    llError.setVisibility(View.GONE);
                    rlGetting.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    try {
                        // If the payload is not a JSONArray, or School.parse throws, the catch
                        // below clears both lists and shows the error panel.
                        JSONArray jo = (JSONArray) result.entity;
                        if (jo != null) {
                            schools.clear();
                            schools.addAll(School.parse(jo));
                            searchList.clear();
                            for (School item : schools) {
                                // Reapplies the stored filter to the fresh data, so a refresh
                                // during a search shows only matching schools.
                                if (searchChar.equals("") || (item.getName() != null && item.getName().contains(searchChar))) {
                                    searchList.add(item);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        schools.clear();
                        searchList.clear();
                        adapter.notifyDataSetChanged();
                        setErrorView();
                    }
                } else {
                    setErrorView();
                    Toast.makeText(PhoneContactsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // Runs on every path, so the pull-to-refresh indicator stops on success and failure
            // alike.
            schoolList.onRefreshComplete();
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Exceptions from the fetch arrive here on the UI thread; onPostExecute then gets a
            // null result and calls setErrorView again.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                ((Exception) values[0]).printStackTrace();
                setErrorView();
            }
        }

        protected Result fetchContactSchools(Integer... params) {
            Result result = null;
            try {
                // An interruption from cancel(true) during this sleep throws, and it is reported
                // through publishProgress like any other failure.
                if (this.silent)
                    Thread.sleep(2000);

                // The bureau id comes from the application object, so the list depends on that id
                // being set before this activity loads.
                result = ApiClient.getContactSchools(
                        getApp(),
                        getApp().getBureauId()
                );

            } catch (Exception e) {
                publishProgress(e);
                e.printStackTrace();
            }
            return result;
        }
    }
}
