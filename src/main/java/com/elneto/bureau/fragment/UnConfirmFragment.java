/*
 * Shows a pull-to-refresh list of confirmation records for one notice, fetched page by page
 * through ApiClient.getConfirmList. onCreateView builds the list and starts a first-page load at
 * once; pulling down reloads page 1 and replaces the rows, and scrolling to the bottom fetches
 * page mPage + 1 and appends it. Both background tasks parse the result entity with Gson into
 * NoticeConfirmBean objects and write into noticeConfirmBeanList, the same list the adapter reads.
 * mPage and isLoading are shared by the tasks and the scroll listener to track paging and to
 * decide whether another page is requested.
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
import android.widget.AbsListView.OnScrollListener;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UnConfirmFragment extends Fragment {

	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String NOTICE_ID = "noticeId";
	private static final String TYPE = "type";
	private View llEmpty;
	private ListView mListView;
	private PullToRefreshListView confirmListView;
	private ComfirmAdapter mAdapter;
	private GroupApplication app;
	/**
	 * Last page held in the list: a successful refresh sets it back to 1, and each non-empty
	 * appended page adds one, so after two appends it is 3 and the next request asks for page 4.
	 */
	private int mPage = 1;
	private String noticeId;
	private int type;
	/**
	 * Kept so that scrolling starts a new append task only when there is none or the previous one
	 * has stopped running.
	 */
	GetMoreConfirmTask mGetMoreConfirmTask;
	private View pullUpfooterView, finish_load, upLoading;
	/**
	 * Paging gate for the scroll listener: set true when either task starts and after a non-empty
	 * appended page, and set false when an append comes back empty, with another code, or null.
	 */
	private boolean isLoading = false;
	/**
	 * Passed by reference to the adapter, so the tasks change what the list shows just by editing
	 * this list and calling notifyDataSetChanged.
	 */
	private List<NoticeConfirmBean> noticeConfirmBeanList = new ArrayList<NoticeConfirmBean>();

	public static UnConfirmFragment newInstance(String noticeId, int type) {
		UnConfirmFragment fragment = new UnConfirmFragment();
		Bundle args = new Bundle();
		args.putString(NOTICE_ID, noticeId);
		args.putInt(TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	public UnConfirmFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			noticeId = getArguments().getString(NOTICE_ID);
			type = getArguments().getInt(TYPE);
		}
		// ApiClient.getConfirmList takes this application object in both tasks.
		app = (GroupApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getView(inflater, container);
		// executeOnExecutor with THREAD_POOL_EXECUTOR lets this load run alongside other
		// AsyncTasks instead of queuing behind them.
		new GetUnConfirmTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	@NonNull
	private View getView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_un_confirm, container, false);
		confirmListView = (PullToRefreshListView) view.findViewById(R.id.confirmListView);
		llEmpty = view.findViewById(R.id.llEmpty);
		confirmListView.setEmptyView(llEmpty);
		mListView = confirmListView.getRefreshableView();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Only pull-down refresh is enabled; loading more is driven by the scroll listener and the
		// footer below.
		confirmListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullUpfooterView = LayoutInflater.from(getActivity()).inflate(R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		// The footer is added before the adapter is set at the end of this method, and is passed
		// as not selectable so tapping it does nothing.
		mListView.addFooterView(pullUpfooterView, null, false);
		pullUpfooterView.setVisibility(View.GONE);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs only when scrolling stops with the last row of the ListView on screen;
				// getCount includes the footer row.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					if (isLoading) {
						pullUpfooterView.setVisibility(View.VISIBLE);
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						// A new task object is created each time because an AsyncTask instance can
						// be executed only once.
						if (mGetMoreConfirmTask == null) {
							mGetMoreConfirmTask = new GetMoreConfirmTask();
							mGetMoreConfirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							if (mGetMoreConfirmTask.getStatus() != AsyncTask.Status.RUNNING) {
								mGetMoreConfirmTask = new GetMoreConfirmTask();
								mGetMoreConfirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		confirmListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetUnConfirmTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

	private class GetMoreConfirmTask extends AsyncTask<String, Integer, Result> {
		protected Result doInBackground(String... params) {
			return requestNextPage(params);
		}

		protected void onPostExecute(Result result) {
			handleMoreResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		protected Result requestNextPage(String... params) {
			Result result = null;
			try {
				// mPage is not changed here; it advances only when handleMoreResult gets a
				// non-empty page, so a failed fetch asks for the same page again next time.
				result = ApiClient.getConfirmList(app, noticeId, type, mPage + 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}


		protected void handleMoreResult(Result result) {
			if (result != null) {
				// Only this code is treated as success; any other code ends paging the same way an
				// empty page does.
				if (result.getCode().equals("20004")) {
					List<NoticeConfirmBean> list;
					Gson gson = new Gson();
					// The entity is cast to JSONArray and turned back into text so Gson can map it
					// to a typed list through the TypeToken.
					JSONArray obj = (JSONArray) result.entity;
					Type type = new TypeToken<List<NoticeConfirmBean>>() {
					}.getType();
					list = gson.fromJson(obj.toString(), type);
					if (list != null) {
						if (list.size() > 0) {
							noticeConfirmBeanList.addAll(list);
							mPage++;
							mAdapter.notifyDataSetChanged();
							isLoading = true;
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							pullUpfooterView.setVisibility(View.GONE);
						} else {
							// An empty page means there is nothing more to fetch: paging stops and
							// the footer shows the finished view instead of the loading view.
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
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
			// Called on every path so the pull-to-refresh indicator is always released.
			confirmListView.onRefreshComplete();
		}
	}

	private class GetUnConfirmTask extends AsyncTask<String, Integer, Result> {
		protected Result doInBackground(String... params) {
			return requestFirstPage(params);
		}

		protected void onPostExecute(Result result) {
			handleRefreshResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		protected Result requestFirstPage(String... params) {
			Result result = null;
			try {
				result = ApiClient.getConfirmList(app, noticeId, type, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleRefreshResult(Result result) {
			if (result != null) {
				if (result.getCode().equals("20004")) {
					List<NoticeConfirmBean> list;
					// The old rows are cleared and mPage reset only after a success code, so a
					// failed refresh leaves the current rows in place.
					noticeConfirmBeanList.clear();
					mPage = 1;
					Gson gson = new Gson();
					JSONArray obj = (JSONArray) result.entity;
					Type type = new TypeToken<List<NoticeConfirmBean>>() {
					}.getType();
					list = gson.fromJson(obj.toString(), type);
					if(list.size()>0) {
						noticeConfirmBeanList.addAll(list);
					}
					// Notified even when no rows came back, so the cleared list is drawn and the
					// empty view shows.
					mAdapter.notifyDataSetChanged();
				}
			} else {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
			confirmListView.onRefreshComplete();
		}
	}

	/**
	 * Reads the list it is given directly, so every change to that list must be followed by
	 * notifyDataSetChanged on the main thread.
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
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			NoticeConfirmBean bean = list.get(position);
			Holder viewHolder;
			// A new row is inflated and its views looked up only when no recycled view is passed
			// in; a recycled row reuses the Holder stored in its tag.
			if (view == null) {
				viewHolder = new Holder();
				view = LayoutInflater.from(mContext).inflate(R.layout.confirm_item, null);
				viewHolder.nameText = (TextView) view.findViewById(R.id.tvName);//姓名
				viewHolder.timeText = (TextView) view.findViewById(R.id.tvTime);//时间
				viewHolder.typeText = (TextView) view.findViewById(R.id.tvType);//身份
				viewHolder.schoolText = (TextView) view.findViewById(R.id.tvSchool);//学校名字
				view.setTag(viewHolder);
			} else {
				viewHolder = (Holder) view.getTag();
			}
			viewHolder.nameText.setText(bean.getUser_name());
			viewHolder.timeText.setText(bean.getTime());
			viewHolder.schoolText.setText(bean.getSchool_name());
			// Set on every bind so the label looks the same on recycled rows.
			viewHolder.typeText.setBackgroundResource(R.drawable.btn_yellow);
			// utype 11 and 13 each get their own label; any other value falls to the default
			// label.
			switch (bean.getUtype()){
				case 11:
					viewHolder.typeText.setText("老师");
					break;
				case 13:
					viewHolder.typeText.setText("园长");
					break;
				default:
					viewHolder.typeText.setText("家长");
			}
			return view;
		}


		/**
		 * Caches the four TextViews of a row so findViewById runs once per inflated view.
		 */
		class Holder {
			TextView nameText;
			TextView timeText;
			TextView typeText;
			TextView schoolText;
		}
	}
}
