/*
 * Shows a paged list of the people tied to one notice id and type, with each person's name, time,
 * school and a role label. GetConfirmTask fetches page 1 when the view is built and on every
 * pull-down, replacing the list and resetting mPage. GetMoreConfirmTask fetches page mPage+1 and
 * appends it; it starts when scrolling stops at the last row while isLoading is true. isLoading
 * also acts as the "more may exist" flag. Each task sets it true on start, and a load-more clears
 * it when a page comes back empty or the request fails, which stops further load-mores until the
 * next refresh. Both tasks share noticeConfirmBeanList with ComfirmAdapter, and they share the
 * footer views.
 */
package com.elneto.bureau.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.NoticeConfirmBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ConfirmFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConfirmFragment extends Fragment {
    /**
     * Passed to ApiClient.getConfirmList on every page request.
     */
    private GroupApplication app;

    // the fragment initialization parameters
    private static final String NOTICE_ID = "noticeId";
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String TYPE = "type";

    /**
     * The inner ListView of the pull-to-refresh wrapper. The footer and the scroll listener are
     * attached here, not on the wrapper.
     */
    private ListView mListView;


    private String noticeId;
    private int type;
    /**
     * True means another page may be fetched. Each task's onPreExecute sets it before any
     * scrolling can happen. It turns false only in handleMoreResult, on an empty page, another
     * code or a failed request.
     */
    private boolean isLoading = false;
    /**
     * Last page merged into the list. A refresh resets it to 1, and only a non-empty load-more
     * raises it. For example, after page 1 the next scroll asks for 2; if rows come back mPage
     * becomes 2 and the next scroll asks for 3.
     */
    private int mPage = 1;
    /**
     * 列表底部view
     */
    private View pullUpfooterView;
    /**
     * Footer parts: finish_load appears once no more pages are expected, upLoading while a page is
     * being fetched.
     */
    private View finish_load;
    private View upLoading;

    private View llEmpty;

    private ComfirmAdapter mAdapter;
    private PullToRefreshListView confirmListView;
    private List<NoticeConfirmBean> noticeConfirmBeanList = new ArrayList<NoticeConfirmBean>();

    /**
     * Latest load-more task, checked so a second one is not started while it is still running.
     */
    private GetMoreConfirmTask mGetMoreConfirmTask;

    public static ConfirmFragment newInstance(String noticeId, int type) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle args = new Bundle();
        args.putString(NOTICE_ID, noticeId);
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }


    public ConfirmFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            noticeId = getArguments().getString(NOTICE_ID);
            type = getArguments().getInt(TYPE);
        }
        app = (GroupApplication) getActivity().getApplication();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the views and adapter before the first task starts, so its onPostExecute always
        // finds mAdapter and the footer set.
        View view = getView(inflater, container);
        new GetConfirmTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @NonNull
    private View getView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_un_confirm, container, false);
        confirmListView = (PullToRefreshListView) view.findViewById(R.id.confirmListView);

        llEmpty = view.findViewById(R.id.llEmpty);
        confirmListView.setEmptyView(llEmpty);
        mListView = confirmListView.getRefreshableView();
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Only pull-down is handled by the wrapper. Loading at the bottom is driven by the scroll
        // listener below.
        confirmListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullUpfooterView = LayoutInflater.from(getActivity()).
                inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        // The footer is non-selectable and starts hidden. It shows only while a load-more runs or
        // after the end is reached.
        mListView.addFooterView(pullUpfooterView, null, false);
        pullUpfooterView.setVisibility(View.GONE);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        //判断滚动到底部
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            if (isLoading == true) {
                                pullUpfooterView.setVisibility(View.VISIBLE);
                                finish_load.setVisibility(View.GONE);
                                upLoading.setVisibility(View.VISIBLE);
                                // An AsyncTask instance can execute only once, so a finished task
                                // is replaced by a new one. A running one makes this scroll do
                                // nothing.
                                if (mGetMoreConfirmTask == null) {
                                    mGetMoreConfirmTask = new GetMoreConfirmTask();
                                    mGetMoreConfirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else if (mGetMoreConfirmTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    return;
                                } else {
                                    mGetMoreConfirmTask = new GetMoreConfirmTask();
                                    mGetMoreConfirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }

                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        confirmListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetConfirmTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mAdapter = new ComfirmAdapter(getActivity(), noticeConfirmBeanList);
        confirmListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


    /**
     * 加载更多
     */
    private class GetMoreConfirmTask extends AsyncTask<String, Integer, Result> {

        @Override
        protected Result doInBackground(String... params) {
            return requestConfirmPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleMoreResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        protected Result requestConfirmPage(String... params) {
            try {
                // Asks for the page after the last merged one. mPage itself moves only after a
                // non-empty reply.
                return ApiClient.getConfirmList(app, noticeId, type, mPage + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        protected void handleMoreResult(Result result) {

            if (result != null) {
                // Code "20004" counts as success. Its entity is cast to a JSONArray and mapped by
                // Gson into NoticeConfirmBean items.
                if (result.getCode().equals("20004")) {
                    JSONArray jsonArray = (JSONArray) result.entity;
                    Gson gson = new Gson();
                    List<NoticeConfirmBean> list = gson.fromJson(jsonArray.toString(),
                            new TypeToken<List<NoticeConfirmBean>>() {
                            }.getType());
                    // A null list changes nothing: isLoading and the footer keep their current
                    // state.
                    if (list != null) {
                        if (list.size() > 0) {
                            noticeConfirmBeanList.addAll(list);
                            // The page is counted as merged only when it held rows, so an empty
                            // page never skips ahead.
                            mPage += 1;
                            mAdapter.notifyDataSetChanged();
                            isLoading = true;
                            finish_load.setVisibility(View.GONE);
                            upLoading.setVisibility(View.VISIBLE);
                            pullUpfooterView.setVisibility(View.GONE);
                        } else {
                            // An empty page ends paging. Later scrolls do nothing until a refresh
                            // sets isLoading again.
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
            } else {
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
                // After detach getActivity() returns null, so the toast is skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs on every path, ending any pull-down indicator the wrapper is still showing.
            confirmListView.onRefreshComplete();
        }
    }

    /**
     * 下拉刷新任务
     */
    private class GetConfirmTask extends AsyncTask<String, Integer, Result> {

        @Override
        protected Result doInBackground(String... params) {
            return requestConfirmList(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleFirstResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        protected Result requestConfirmList(String... params) {

            try {
                return ApiClient.getConfirmList(app, noticeId, type, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * On code "20004" the list is replaced and paging restarts. Any other code leaves the list
         * as it was, with no message. A null result means the request failed and shows the
         * network-error toast.
         */
        protected void handleFirstResult(Result result) {
            if (result != null) {
                if (result.getCode().equals("20004")) {
                    noticeConfirmBeanList.clear();
                    // Resetting here makes the next load-more ask for page 2 again.
                    mPage = 1;
                    JSONArray jsonArray = (JSONArray) result.entity;
                    Gson gson = new Gson();
                    List<NoticeConfirmBean> list = gson.fromJson(jsonArray.toString(),
                            new TypeToken<List<NoticeConfirmBean>>() {
                            }.getType());
                    if (list.size() > 0) {
                        noticeConfirmBeanList.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.net_error, Toast.LENGTH_SHORT).show();
            }
            confirmListView.onRefreshComplete();
        }


    }


    /**
     * Draws the shared list of NoticeConfirmBean rows, reusing recycled rows through Holder.
     */
    public class ComfirmAdapter extends BaseAdapter {
        private Context mContext;
        private List<NoticeConfirmBean> list;

        public ComfirmAdapter(Context context, List<NoticeConfirmBean> list) {
            this.mContext = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeConfirmBean confirmBean = list.get(position);
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.confirm_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
                holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                holder.typeText = (TextView) convertView.findViewById(R.id.tvType);
                holder.schoolText = (TextView) convertView.findViewById(R.id.tvSchool);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.nameText.setText(confirmBean.getUser_name());
            holder.timeText.setText(confirmBean.getTime());
            holder.schoolText.setText(confirmBean.getSchool_name());
            // Every row gets the same badge background; only its text varies by role.
            holder.typeText.setBackgroundResource(R.drawable.btn_orange);
            // utype 11 shows the teacher label and 13 the head's label. Any other value, including
            // unknown ones, falls through to the parent label.
            switch (confirmBean.getUtype()) {
                case 11:
                    holder.typeText.setText("老师");
                    break;
                case 13:
                    holder.typeText.setText("园长");
                    break;
                default:
                    holder.typeText.setText("家长");
                    break;
            }

            return convertView;
        }

        class Holder {
            TextView nameText;
            TextView timeText;
            TextView typeText;
            TextView schoolText;
        }
    }


}
