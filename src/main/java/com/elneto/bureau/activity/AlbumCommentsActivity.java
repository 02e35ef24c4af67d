/*
 * Lists the comments of one album, given by the albumId extra, in a pull-to-refresh list with
 * scroll-triggered paging. GetAlbumCommentTask loads page 1, replaces the shared comments list and
 * builds the adapter; GetMoreAlbumCommentTask then fetches the page held in page and appends it.
 * Paging stays off until a first load succeeds, because isLoading starts false and only
 * applyComments sets it true. That same order keeps the paging task from using the adapter before
 * it exists. showLoading, showError and showContent switch between the loading, error and list
 * panels.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AlbumCommentAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ClassAlbum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class AlbumCommentsActivity extends BaseActivity {
	GetMoreAlbumCommentTask getMoreAlbumCommentTask;
	private PullToRefreshListView commentList;
	AlbumCommentAdapter adapter;
	/**
	 * Next page to request; it starts at 2 because page 1 comes from the first load, and refresh
	 * sets it back to 2.
	 */
	private int page = 2;
	private String albumId;
	private RelativeLayout rlError;
	private RelativeLayout rlLoading;
	List<ClassAlbum.AlbumComment> comments = new ArrayList<ClassAlbum.AlbumComment>();
	ClassAlbum.AlbumComment mComment;
	private GetAlbumCommentTask getAlbumCommentTask;
	private View pullUpfooterView;
	/**
	 * Gates the scroll-triggered load: false until a first page arrives, and false again once a
	 * later page comes back empty or not as an array.
	 */
	private boolean isLoading = false;
	private View upLoading;
	private View finish_load;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_comments);
		albumId = getIntent().getStringExtra("albumId");
		initView();
		refresh(true);
	}

	private void initView() {
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		rlError = (RelativeLayout) findViewById(R.id.rlError);
		// Retrying from the error panel reloads the first page with the loading panel shown.
		rlError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});

		commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
		ListView listView = commentList.getRefreshableView();
		if (Build.VERSION.SDK_INT >= 9)
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		listView.addFooterView(pullUpfooterView, null, false);
		pullUpfooterView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// An idle scroll (state 0) with the footer row in view starts at most one paging
				// task at a time, and only while isLoading is true.
				if (scrollState == 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
					if (isLoading) {
						pullUpfooterView.setVisibility(View.VISIBLE);
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						if (getMoreAlbumCommentTask == null) {
							getMoreAlbumCommentTask = new GetMoreAlbumCommentTask();
							getMoreAlbumCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							if (getMoreAlbumCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
								getMoreAlbumCommentTask = new GetMoreAlbumCommentTask();
								getMoreAlbumCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down reloads without the loading panel; refresh() then sets page to 2.
				page = 1;
				refresh(false);
			}
		});
	}

	private void refresh(boolean showProgress) {
		// A running next-page load is cancelled so its results cannot be appended to the list that
		// the first-page load is about to replace.
		if (getMoreAlbumCommentTask != null) {
			getMoreAlbumCommentTask.cancel(true);
			pullUpfooterView.setVisibility(View.GONE);
		}
		getAlbumCommentTask = new GetAlbumCommentTask(showProgress);
		getAlbumCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Set after the task starts; the first-page task always asks for page 1 and does not read
		// this field.
		page = 2;
	}

	private void showLoading() {
		rlLoading.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		commentList.setVisibility(View.GONE);
	}

	private void showError() {
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
		commentList.setVisibility(View.GONE);
	}

	private void showContent() {
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		commentList.setVisibility(View.VISIBLE);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) stops either task's onPostExecute from updating views after destroy.
		if (getAlbumCommentTask != null)
			getAlbumCommentTask.cancel(true);

		if (getMoreAlbumCommentTask != null)
			getMoreAlbumCommentTask.cancel(true);

		super.onDestroy();
	}

	class GetMoreAlbumCommentTask extends AsyncTask<String, Integer, Result> {

		List<ClassAlbum.AlbumComment> newComments;

		@Override
		protected Result doInBackground(String... params) {
			return fetchMoreComments(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			appendComments(result);
		}

		protected Result fetchMoreComments(String... params) {
			Result results = null;
			try {
				// Reads page at request time; exceptions are swallowed and yield null, which
				// appendComments turns into the full error panel.
				results = ApiClient.getAlbumComment(getApp(), albumId, page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}

		protected void appendComments(Result result) {
			super.onPostExecute(result);
			// Code 20004 with a non-empty array appends comments and advances page, so page 2 with
			// 10 comments makes page 3. An empty array or a non-array entity ends paging with
			// finish_load. A null result or a parse failure shows the error panel. Any other code
			// with an array leaves the list unchanged.
			if (result != null && result.entity instanceof JSONArray) {
				if(result.getCode().equals("20004")){
				try {
					showContent();
					newComments = ClassAlbum.AlbumComment.parse((JSONArray) result.entity);
					if (newComments.size() > 0) {
						comments.addAll(newComments);
						adapter.notifyDataSetChanged();
						page++;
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
				} catch (Exception e) {
					e.printStackTrace();
					showError();
				}
				}
			} else if (result == null) {
				showError();
			} else {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			}
			commentList.onRefreshComplete();
		}
	}

	class GetAlbumCommentTask extends AsyncTask<String, Integer, Result> {
		boolean showProgress;

		public GetAlbumCommentTask(boolean showProgress) {
			super();
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgress) {
				showLoading();
			}
		}

		@Override
		protected Result doInBackground(String... params) {
			return fetchFirstComments(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			applyComments(result);
		}

		protected Result fetchFirstComments(String... params) {
			Result results = null;
			try {
				results = ApiClient.getAlbumComment(getApp(), albumId, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}

		List<ClassAlbum.AlbumComment> parsedComments;

		protected void applyComments(Result result) {
			super.onPostExecute(result);
			if (result != null && result.entity instanceof JSONArray) {
				// Only 20004 fills the list; 20005 just shows the content panel and keeps whatever
				// comments were already there, and any other code shows the error panel.
				if(result.getCode().equals("20004")) {
				try {
					showContent();
					parsedComments = ClassAlbum.AlbumComment.parse((JSONArray) result.entity);
					comments.clear();
					comments.addAll(parsedComments);
					// A new adapter is built on each successful first load;
					// GetMoreAlbumCommentTask relies on it through adapter.notifyDataSetChanged,
					// which is why paging is turned on only after this line.
					adapter = new AlbumCommentAdapter(AlbumCommentsActivity.this, comments);
					commentList.setAdapter(adapter);
					isLoading = true;
				} catch (Exception e) {
					e.printStackTrace();
					showError();
				}
				}else if(result.getCode().equals("20005")){
					//暂无记录
					showContent();
				}else{
					showError();
				}
			} else {
				showError();
			}
			// Ends the pull-down indicator in every branch, success or error.
			commentList.onRefreshComplete();
		}

	}
}
