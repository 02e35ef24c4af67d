/*
 * Shows a school's class albums in a pull-to-refresh list, loading the first page on open or on
 * pull-down and appending later pages when the user stops scrolling at the end of the list.
 * GetNewDataTask and GetMoreDataTask both call ApiClient.getAlbums off the UI thread and fill the
 * shared mAlbums list behind one adapter. mPage holds the last page loaded, and isLoading says
 * whether another page may be requested. refresh resets both; a next page that comes back empty or
 * fails clears isLoading, and the footer then shows its finished state. The loading, list and
 * error views are swapped by visibility.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ClassAlbumListViewAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ClassAlbum;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class AlbumActivity extends BaseActivity {

	private TextView tvSchoolName;

	PullToRefreshListView mprlAlbum;

	GetNewDataTask mGetNewDataTask;

	List<ClassAlbum> mAlbums = new LinkedList<ClassAlbum>();

	ClassAlbumListViewAdapter mAlbumAdapter;

	private String schoolId;
	private String schoolName;
	/**
	 * Last page merged into mAlbums; the next request asks for mPage + 1, and the value only grows
	 * after a non-empty page arrives.
	 */
	private int mPage = 1;
	private GetMoreDataTask getMoreDataTask;
	/**
	 * True while more pages may exist: refresh sets it, and an empty, failed or non-array next
	 * page clears it, which stops the scroll listener from starting more loads.
	 */
	private boolean isLoading = false;
	/**
	 * Footer row holding both the spinner (upLoading) and the end-of-list marker (finish_load); it
	 * stays hidden unless a next-page load is shown or the end has been reached.
	 */
	private View pullUpfooterView;
	private ListView listView;
	private View finish_load;
	private View upLoading;
	// 请求码
	public static final int REQUEST_CODE_PUBLISH = 20;
	private View no_class_album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		schoolId = getIntent().getStringExtra("schoolId");
		schoolName = getIntent().getStringExtra("schoolName");
		mprlAlbum = (PullToRefreshListView) this.findViewById(R.id.pull_refresh_list_album);
		tvSchoolName = (TextView) findViewById(R.id.schoolName);
		no_class_album = this.findViewById(R.id.no_class_album);
		tvSchoolName.setText(schoolName);
		pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		// The library only handles pull-down; loading further pages is driven by the scroll
		// listener below instead.
		mprlAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView = mprlAlbum.getRefreshableView();
		// Added as a non-selectable footer, so it counts in getCount(), and reaching it is what
		// the scroll check detects.
		listView.addFooterView(pullUpfooterView, null, false);
		pullUpfooterView.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= 9)
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires once scrolling stops (state 0 is idle) with the last row, the footer, in
				// view; for example, 20 albums plus the footer give a count of 21, so the last
				// visible position must be 20.
				if (scrollState == 0 && view.getLastVisiblePosition() == view.getCount() - 1) {

					if (isLoading) {
						pullUpfooterView.setVisibility(View.VISIBLE);
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						// A task starts only when none is running, so repeated flings at the
						// bottom cannot request the same page twice at once; a finished AsyncTask
						// cannot be executed again, hence a new instance each time.
						if (getMoreDataTask == null) {
							getMoreDataTask = new GetMoreDataTask();
							getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
								getMoreDataTask = new GetMoreDataTask();
								getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		String refreshMore = getString(R.string.refresh_more);
		mprlAlbum.setRefreshingLabel(refreshMore, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mprlAlbum.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		
		mprlAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// No full-screen spinner here, since the pull header already shows progress.
				refresh(false);
			}			
		});
		
		mAlbumAdapter = new ClassAlbumListViewAdapter(this, mAlbums);
		mprlAlbum.setAdapter(mAlbumAdapter);

		// On the first load the list is hidden behind the is_getting spinner.
		refresh(true);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) keeps onPostExecute from running, so results that arrive after destroy do
		// not touch the views.
		if (mGetNewDataTask != null)
			mGetNewDataTask.cancel(true);

		if (getMoreDataTask != null)
			getMoreDataTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops any video started from the album list when the screen leaves the foreground.
		JCVideoPlayer.releaseAllVideos();
		super.onPause();
	}

	private void refresh(boolean showProgress) {
		// Re-enables paging, resets mPage to 1 and drops any next-page load still running.
		isLoading = true;
		mPage = 1;
		if (getMoreDataTask != null) {
			getMoreDataTask.cancel(true);
			pullUpfooterView.setVisibility(View.GONE);
		}
		mGetNewDataTask = new GetNewDataTask(this, showProgress);
		mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
		boolean showProgress = true;

		public GetNewDataTask(Context context, boolean showProgress) {
			super();
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			// With showProgress the list stays hidden until applyNewAlbums makes it visible again.
			if (showProgress) {
				mprlAlbum.setVisibility(View.GONE);
				findViewById(R.id.is_getting).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Result doInBackground(Integer... params) {
			return this.fetchFirstPage(params);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				Object item = values[0];
				if (item instanceof Exception) {
					Exception e = (Exception) item;
					e.printStackTrace();
					showErrorView();
				}
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			applyNewAlbums(result);
		}

		protected Result fetchFirstPage(Integer... params) {
			Result result = null;
			try {
				// Always asks for page 1; an exception is handed to publishProgress so the error
				// view is shown on the UI thread, and null is returned.
				result = ApiClient.getAlbums(getApp(), schoolId, 1);
			} catch (Exception e) {
				this.publishProgress(e);
				e.printStackTrace();
			}
			return result;
		}

		protected void applyNewAlbums(Result result) {
			// Cleared first, so a failed request also leaves the list empty rather than showing
			// the previous albums.
			mAlbums.clear();
			if (result != null) {
				if (result.entity != null) {
					try {
						// With code 20005 the no_class_album placeholder becomes the list's empty
						// view; the array check below still runs, and it hides the placeholder
						// again whenever the entity is a JSONArray.
						if (result.getCode().equals("20005")) {
							mAlbumAdapter.notifyDataSetChanged();
							// 暂无记录
							no_class_album.setVisibility(View.VISIBLE);
							mprlAlbum.setEmptyView(no_class_album);
						} 
						if (result.entity instanceof JSONArray) {
								no_class_album.setVisibility(View.GONE);
								JSONArray arr = (JSONArray) result.entity;
								List<ClassAlbum> items = ClassAlbum.parse(arr);
								if (arr != null && arr.length() > 0) {
									mAlbums.addAll(items);
								}
						}
					} catch (Exception e) {
						showErrorView();
						e.printStackTrace();
					}
				}
			}
			// The list is only revealed if no error view was raised, either earlier by
			// onProgressUpdate or by a parse failure above.
			if (findViewById(R.id.webview_error).getVisibility() != View.VISIBLE) {
				mprlAlbum.setVisibility(View.VISIBLE);
			}
			mprlAlbum.onRefreshComplete();
			if (findViewById(R.id.is_getting).getVisibility() == View.VISIBLE) {
				findViewById(R.id.is_getting).setVisibility(View.GONE);
			}
			mAlbumAdapter.notifyDataSetChanged();
		}

		private void showErrorView() {
			mprlAlbum.setVisibility(View.GONE);
			findViewById(R.id.is_getting).setVisibility(View.GONE);
			View errorHolder = findViewById(R.id.webview_error);
			errorHolder.setVisibility(View.VISIBLE);
			// The reload button hides the error panel and runs a full refresh with the spinner;
			// the listener is set again on every error and replaces the previous one.
			errorHolder.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.webview_error).setVisibility(View.GONE);
					refresh(true);
				}
			});
		}
	}

	public void back(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and closes the screen through back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return this.fetchNextPage(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			appendAlbums(result);
		}

		protected Result fetchNextPage(Integer... params) {
			Result result = null;
			try {
				// Requests the page after the last one loaded; for example, right after a refresh
				// mPage is 1, so this fetches page 2.
				result = ApiClient.getAlbums(getApp(), schoolId, mPage + 1);
			} catch (Exception e) {
				this.publishProgress(e);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				Object item = values[0];
				if (item instanceof Exception) {
					Exception e = (Exception) item;
				}
			}
		}

		protected void appendAlbums(Result result) {
			// A non-empty array appends albums, advances mPage and keeps paging on; an empty
			// array, a parse error, a null result or a non-array entity clears isLoading and shows
			// finish_load in the footer.
			if (result != null && result.entity instanceof JSONArray) {
				JSONArray arr = (JSONArray) result.entity;
				if (arr != null) {
					try {
						if (arr.length() > 0) {
							mAlbums.addAll(ClassAlbum.parse(arr));

							// Advanced only once the page is merged; for example, page 2 with 10
							// albums makes mPage 2, so the next scroll asks for page 3.
							mPage++;
							mAlbumAdapter.notifyDataSetChanged();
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
					} catch (Exception ex) {
						ex.printStackTrace();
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
			// Ends any pull indicator whether or not the page loaded.
			mprlAlbum.onRefreshComplete();
		}
	}

}
