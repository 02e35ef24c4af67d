/*
 * Shows a searchable, paged list of schools. Each new search, pull-down or reload runs
 * GetNewDataTask, which fetches page 1 for the current search text and replaces the shared schools
 * list; scrolling to the footer runs GetMoreDataTask, which appends the next page. Both tasks
 * fetch through ApiClient.getSchools on a thread pool and apply their results on the UI thread,
 * where the adapter reads the same list. mPage and isLoading link the two: a first-page result
 * resets the page to 1, each non-empty extra page advances it, and an empty or failed extra page
 * stops load-more until the next refresh. A failed first-page load swaps the list for an error
 * panel whose button starts a new refresh.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.KindergartenAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.School;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolSearchActivity extends BaseActivity {
    /**
     * Shared with the adapter by reference; it is only changed on the UI thread, in the tasks'
     * result handlers, each time followed by notifyDataSetChanged.
     */
    private List<School> schools = new ArrayList<School>();
    /**
     * Acts as "more pages may exist": the scroll listener starts a load-more only while it is
     * true; refresh sets it true and an empty or failed extra page sets it false.
     */
    private boolean isLoading = false;
    /**
     * Search text sent with every request and read on the background thread when a task runs; it
     * is set by the search button and cleared when the search box is emptied.
     */
    private String searchChar = "";
    private PullToRefreshListView kindergartenListView;
    private KindergartenAdapter kindergartenAdapter;
    private TextView tvSearch;
    private EditText etSearch;
    private View noSearch;
    /**
     * Restored across recreation through onSaveInstanceState, otherwise taken from the app on
     * first creation, and passed to the adapter once in initView.
     */
    private boolean showManagement = false;
    private ListView listView;
    private View pullUpfooterView;
    private View finish_load;
    private View upLoading;
    /**
     * Last page held in the list: reset to 1 by each first-page result and raised by one per
     * non-empty extra page, so a load-more requests mPage + 1.
     */
    private int mPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_search);

        if (savedInstanceState != null) {
            showManagement = savedInstanceState.getBoolean("showManagement");
        } else {
            showManagement = getApp().isOpenArea();
        }
        // findViews must run first because initView wires listeners to these views and its
        // refresh(true) uses them.
        findViews();
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("showManagement", showManagement);
    }

    private void findViews() {
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
        noSearch = findViewById(R.id.noSearch);
        kindergartenListView = (PullToRefreshListView) findViewById(R.id.kindergarten_list);
    }

    /**
     * Only the latest refresh task is kept; refresh cancels the previous one, and a cancelled
     * AsyncTask skips onPostExecute, so an older response cannot overwrite a newer search.
     */
    GetNewDataTask mGetNewDataTask;

    private void initView() {
        listView = kindergartenListView.getRefreshableView();
        // setOverScrollMode exists only from API level 9.
        if (Build.VERSION.SDK_INT >= 9) {
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Only pull-down from the top is enabled; more rows come from the scroll listener and the
        // footer instead.
        kindergartenListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // The footer shows either a loading row (upLoading) or a no-more-rows row (finish_load);
        // it starts hidden.
        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        listView.addFooterView(pullUpfooterView);
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this compares against the very end of the
                    // list; a load starts only when scrolling stops there and isLoading allows it.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1) && isLoading) {
                        pullUpfooterView.setVisibility(View.VISIBLE);
                        finish_load.setVisibility(View.GONE);
                        upLoading.setVisibility(View.VISIBLE);
                        // At most one load-more runs at a time: a new task is made only when none
                        // exists or the last one is not running.
                        if (getMoreDataTask == null) {
                            getMoreDataTask = new GetMoreDataTask();
                            getMoreDataTask
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
                            getMoreDataTask = new GetMoreDataTask();
                            getMoreDataTask
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        String label = getString(R.string.refresh_more);
        kindergartenListView.setRefreshingLabel(label, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        kindergartenListView.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        kindergartenListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down reloads page 1 without the loading panel and without the two-second
                // delay in loadSchools.
                refresh(false);
            }
        });

        kindergartenAdapter = new KindergartenAdapter(SchoolSearchActivity.this,
                schools, showManagement);
        kindergartenListView.setAdapter(kindergartenAdapter);
        // Initial load, shown with the full-screen loading panel.
        refresh(true);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text becomes the filter for this and every later request, including
                // load-more pages.
                String key = etSearch.getText().toString().trim();
                searchChar = key;
                refresh(true);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                try {
                    // Emptying the box reloads with an empty search text straight away, without
                    // waiting for the search button.
                    if (charSequence.toString().trim().equals("")) {
                        searchChar = "";
                        refresh(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void refresh(boolean showLoading) {
        // Set before the new list arrives, so load-more is allowed again after an earlier empty
        // page.
        isLoading = true;
        if (mGetNewDataTask != null)
            mGetNewDataTask.cancel(true);
        mGetNewDataTask = new GetNewDataTask(showLoading);
        mGetNewDataTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Loads page 1 for searchChar and replaces the whole list; showLoading controls both the
     * loading panel and the delay before the request.
     */
    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
        ProgressDialog progressDialog;
        boolean showLoading;

        @Override
        protected Result doInBackground(Integer... params) {
            return loadSchools(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            applyResult(result);
        }

        public GetNewDataTask(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            // The list is hidden behind the is_getting panel; applyResult or setErrorView hides
            // the panel again.
            if (showLoading) {
                kindergartenListView.setVisibility(View.GONE);
                findViewById(R.id.is_getting).setVisibility(View.VISIBLE);
            }
        }

        protected void applyResult(Result result) {
            // The page counter is reset on the UI thread with each first-page result, so a
            // load-more after any refresh asks for page 2 again. A running load-more belongs to
            // the old list and is dropped.
            mPage = 1;
            if (getMoreDataTask != null && getMoreDataTask.cancel(true)) {
                pullUpfooterView.setVisibility(View.GONE);
            }
            // Null means the request threw, in which case onProgressUpdate has already shown the
            // error view, or the response had no entity.
            if (result == null || result.entity == null) {
                setErrorView();
            } else if (result.getCode().equals("32001")) {
                try {
                    JSONObject res = (JSONObject) result.entity;
                    if (res != null) {
                        if (res.has("school")) {
                            isLoading = true;
                            // Rows are cleared only when the response carries a school array, so a
                            // response without one keeps the old rows on screen.
                            schools.clear();
                            JSONArray array = res.getJSONArray("school");

                            if (array.length() > 0) {
                                schools.addAll(School.parse(array));
                                kindergartenListView.setVisibility(View.VISIBLE);
                                noSearch.setVisibility(View.GONE);
                                if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.is_getting).setVisibility(View.GONE);
                                }
                            } else {
                                // An empty array swaps the list for the no-results view.
                                kindergartenListView.setVisibility(View.GONE);
                                noSearch.setVisibility(View.VISIBLE);
                                if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.is_getting).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            kindergartenListView.setVisibility(View.VISIBLE);
                            findViewById(R.id.is_getting).setVisibility(View.GONE);
                        }
                        kindergartenAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    schools.clear();
                    kindergartenAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(SchoolSearchActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                kindergartenListView.setVisibility(View.VISIBLE);
                findViewById(R.id.is_getting).setVisibility(View.GONE);
            }
            // Ends the pull-down animation whichever branch ran.
            kindergartenListView.onRefreshComplete();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0
                    && values[0] instanceof Exception) {
                ((Exception) values[0]).printStackTrace();
                setErrorView();
            }
        }

        protected Result loadSchools(Integer... params) {
            Result result = null;
            try {
                if (showLoading) {
                    // Keeps the loading panel up for two seconds before the request; an interrupt
                    // from refresh cancelling this task lands in the catch below.
                    Thread.sleep(2000);
                }
                // Always page 1; searchChar is read here, after the delay, so a search changed
                // during the wait is the one sent.
                result = ApiClient.getSchools(getApp(), 1, searchChar);


            } catch (Exception e) {
                // the error view is shown on the UI thread in onProgressUpdate
                publishProgress(e);
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Kept so the scroll listener can avoid starting a second load-more and applyResult can cancel
     * one that belongs to the old list.
     */
    private GetMoreDataTask getMoreDataTask;

    /**
     * Appends the page after mPage for the current searchChar; it never clears the list.
     */
    private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return loadSchools(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        protected void handleResult(Result result) {
            // A null result, which means the request threw, or one with no entity is treated like
            // an empty page: paging stops and the finished footer is shown.
            if (result != null && result.entity != null) {
                JSONObject res = (JSONObject) result.entity;
                if (res != null) {
                    try {
                        // A response without a school array changes nothing here, leaving the
                        // footer as the scroll listener set it.
                        if (res.has("school")) {
                            JSONArray array = res.getJSONArray("school");
                            // Example: after a refresh mPage is 1, so this task fetched page 2; a
                            // non-empty page 2 makes mPage 2 and the next scroll fetches page 3,
                            // while an empty page stops paging until refresh sets isLoading again.
                            if (array.length() > 0) {
                                schools.addAll(School.parse(array));
                                mPage++;
                                kindergartenAdapter.notifyDataSetChanged();
                                isLoading = true;
                                finish_load.setVisibility(View.GONE);
                                upLoading.setVisibility(View.VISIBLE);
                                pullUpfooterView.setVisibility(View.GONE);
                            } else {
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
                }
            } else {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
            }
            kindergartenListView.onRefreshComplete();
        }

        protected Result loadSchools(Integer... params) {
            Result result = null;
            try {
                // Reads mPage without changing it; the counter advances only in handleResult once
                // rows arrive, so a failed or empty request leaves it as it was.
                result = ApiClient.getSchools(getApp(), mPage + 1, searchChar);

            } catch (Exception e) {
                // Unlike the first-page task, an exception here is only logged; the null result
                // makes handleResult show the finished footer.
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Used for a failed first-page load, both from onProgressUpdate and from a null result in
     * applyResult, so it can run twice for one failure; the second run only sets the same views
     * and listener again.
     */
    private void setErrorView() {
        kindergartenListView.setVisibility(View.GONE);
        findViewById(R.id.is_getting).setVisibility(View.GONE);
        findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
        findViewById(R.id.webview_error).findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the error panel before refresh(true) shows the loading panel in its place.
                findViewById(R.id.webview_error).setVisibility(View.GONE);
                refresh(true);
            }
        });
    }

}
