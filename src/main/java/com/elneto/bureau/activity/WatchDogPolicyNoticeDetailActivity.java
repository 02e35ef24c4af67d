/*
 * Displays one policy notice, fetched by the id passed in the "noticeId" intent extra, as a header
 * above a pull-to-refresh list of its comments, and loads further pages of comments when the list
 * is scrolled to the bottom. GetPolicyNoticeTask fetches the whole notice into mDetail, rebuilds
 * the header and the comment adapter through setView and resets the page counter.
 * GetPolicyCommentTask fetches page mPage and appends it to mDetail's comment list, so it depends
 * on a notice load having completed first. The two tasks share mDetail, commentsListAdapter, mPage
 * and the isLoading flag. The loading, error, deleted and content layouts are swapped by the show*
 * helpers.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AudioAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.PolicyNotice;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.utils.WordCensorUtil;
import com.elneto.bureau.views.CircularImage;
import com.elneto.bureau.views.TextPage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchDogPolicyNoticeDetailActivity extends BaseActivity{
	/**
	 * Id read once from the launching intent and sent unchanged with every notice and reply
	 * request.
	 */
	private String noticeId;
	/**
	 * Overlay layouts; each show* helper makes one of these or rlContent visible and hides the
	 * other three.
	 */
	private RelativeLayout rlLoading, rlError, rlDeleted;
	private PullToRefreshListView commentList;
	private CommentsListAdapter commentsListAdapter;
	private ListView listView;


	/**
	 * pullUpfooterView is the load-more footer; inside it, upLoading is the in-progress row and
	 * finish_load is the end-of-list row, and the two are toggled so that only one is visible.
	 */
	private View headerView,pullUpfooterView,upLoading,finish_load;
	private ImageView remindImg;
	private TextView timeView,remindText;
	private CircularImage sender_img;
	private TextView sender;
	// 标题
	private TextPage title;
	// 内容
	private TextPage content;
	private TextView publishTime;
	private GridView gvAudios,gvImages;


	private TextView tvReplyCount;
	private RelativeLayout feed_comments;

	private RelativeLayout rlContent;
	private PolicyNotice mDetail;
	/**
	 * Next reply page to request; it is reset to 2 before every notice load and advances by one
	 * for each non-empty page.
	 */
	private int mPage = 2;

	/**
	 * Kept in fields so back() can cancel whichever request is still in flight.
	 */
	GetPolicyNoticeTask getPolicyNoticeTask;
	GetPolicyCommentTask mGetPolicyCommentTask;
	private PolicyNotice.PolicyNoticeComment mComment;
	/**
	 * Acts as a "more comments may exist" flag: refresh() sets it, and an empty or failed reply
	 * page clears it, which stops the scroll listener from starting more page loads.
	 */
	private boolean isLoading=false;

	/**
	 * Header and list setup must happen before refresh(true), because the task's callbacks write
	 * into those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_dog_policy_notice_detail);

		noticeId = getIntent().getStringExtra("noticeId");

		initHeardView();
		initView();
		refresh(true);
	}

	/**
	 * On stop, calls AudioAdapter's static onPause hook so that it runs whenever the screen goes
	 * away, not only on back.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AudioAdapter.onPause();
	}

	// 解析头布局view
	private void initHeardView() {
		// The header is inflated standalone with a null parent; initView later attaches it to the
		// list as a header view.
		headerView = View.inflate(this, R.layout.policy_notice_details_headview, null);
		sender_img = (CircularImage) headerView.findViewById(R.id.sender_img);
		sender = (TextView) headerView.findViewById(R.id.sender);
		publishTime = (TextView) headerView.findViewById(R.id.publish_time);
		title = (TextPage) headerView.findViewById(R.id.tvTitles);
		content = (TextPage) headerView.findViewById(R.id.note);
		gvAudios = (GridView) headerView.findViewById(R.id.gvRadios);
		gvImages = (GridView) headerView.findViewById(R.id.gvImages);

		feed_comments = (RelativeLayout) headerView.findViewById(R.id.feed_comments);
		tvReplyCount = (TextView) headerView.findViewById(R.id.tvReplyCount);

		remindImg = (ImageView) headerView.findViewById(R.id.remindImg);
		remindText = (TextView) headerView.findViewById(R.id.remindText);
		timeView = (TextView) headerView.findViewById(R.id.time);

		// Tapping a thumbnail opens the full-screen pager at the same position in the notice's
		// image list.
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// Reads the notice held by the grid's adapter rather than the activity field, so
				// the list that is opened matches the thumbnails shown.
				PolicyNotice  mDetail = ((ImagesGridAdapter)(((GridView)a).getAdapter())).getDetail();
				startImagePagerActivity(position,mDetail.getmImgs());
			}
		});
	}

	private void initView() {
		rlLoading = (RelativeLayout)findViewById(R.id.rlLoading);
		rlError = (RelativeLayout)findViewById(R.id.rlError);
		rlDeleted = (RelativeLayout)findViewById(R.id.rlDeleted);
		// The reload button repeats the full load with the loading overlay shown.
		rlError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});
		rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		commentList = (PullToRefreshListView) findViewById(R.id.lvNotice_comments);

		// The inner ListView is used directly for the footer, header and scroll listener, which
		// the pull-to-refresh wrapper does not expose itself.
		listView = commentList.getRefreshableView();

		if (Build.VERSION.SDK_INT >= 9) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// Only pull-down is enabled; paging further down is driven by the scroll listener and
		// footer, not by the library's pull-up mode.
		commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		//加载更多
		pullUpfooterView =  LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		// Added with isSelectable false so that tapping the footer is not treated as a list item
		// click; it stays hidden until a page load starts.
		listView.addFooterView(pullUpfooterView,null, false);
		pullUpfooterView.setVisibility(View.GONE);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// 更新了的列表滑动的状态是AbsListView.OnScrollListener.SCROLL_STATE_IDLE。则检查
			// ListView是否滑到最后一个item了。
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling stops with the last row visible. view.getCount()
				// includes the header and footer, so with a header, five comments and a footer the
				// count is 7 and the last position must equal 6.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == (view.getCount() - 1)&&isLoading) {
					pullUpfooterView.setVisibility(View.VISIBLE);
					finish_load.setVisibility(View.GONE);
					upLoading.setVisibility(View.VISIBLE);

					// A new task is created only if none exists or the previous one has stopped
					// running; an AsyncTask instance can execute only once, so reuse is never
					// attempted.
					if (mGetPolicyCommentTask == null) {
						mGetPolicyCommentTask = new GetPolicyCommentTask();
						mGetPolicyCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
					} else if (mGetPolicyCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
						mGetPolicyCommentTask = new GetPolicyCommentTask();
						mGetPolicyCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// The header and footer are both added here, before any setAdapter call in setView.
		commentList.getRefreshableView().addHeaderView(headerView);

		// Pull-down reloads the whole notice without the full-screen loading overlay, and the
		// library's spinner shows progress instead.
		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				refresh(false);
			}
		});
	}

	/**
	 * Fills the header from mDetail and installs a new comment adapter, replacing any previous
	 * one. Callers must call setKeywords on the new adapter afterwards.
	 */
	private void setView() {
		if (mDetail != null) {
			sender.setText(mDetail.getSender());
			ImageLoader.getInstance().displayImage(mDetail.getmPortrait(), sender_img,GroupApplication.defaultPrincipalOptions);
			publishTime.setText(StringUtils.classNoticeTime(mDetail.getTime()));

			Spannable spanTitle = SmileUtils.getSmiledText(this, mDetail.getTitle());
			title.setText(spanTitle, TextView.BufferType.SPANNABLE);

			Spannable span = SmileUtils.getSmiledText(this, mDetail.getContent());
			content.setText(span, TextView.BufferType.SPANNABLE);

			// The reply counter row is shown only when there is at least one reply.
			if (mDetail.getReplyCount() == 0) {
				feed_comments.setVisibility(View.GONE);
			} else {
				feed_comments.setVisibility(View.VISIBLE);
				tvReplyCount.setText(String.valueOf(mDetail.getReplyCount()));
			}

			// Column width depends on the image count: one image gets 240dp, two get 80dp, and any
			// other count keeps 64dp, converted to pixels for the current density.
			int gvImageWidth = DisplayUtils.Dp2Px(this, 64);

			int imgsize = mDetail.getmImgs().size();
			if (imgsize == 0) {
				gvImages.setVisibility(View.GONE);
			}
			if (imgsize == 1) {
				gvImageWidth = DisplayUtils.Dp2Px(this, 240);
			}
			if (imgsize == 2) {
				gvImageWidth = DisplayUtils.Dp2Px(this, 80);
			}

			gvImages.setColumnWidth(gvImageWidth);

			ImagesGridAdapter mImgsAdapter = new ImagesGridAdapter(this, mDetail);
			gvImages.setAdapter(mImgsAdapter);
			if (mDetail.getmAudios().size() == 0) {
				gvAudios.setVisibility(View.GONE);
			}
			AudioAdapter mAudiosAdapter = new AudioAdapter(this, mDetail.getmAudios());
			gvAudios.setAdapter(mAudiosAdapter);

			// With no comments, a single blank comment is bound with state "no", so the adapter
			// inflates one invisible row and the list is not empty. handlePolicyReply later
			// detects this placeholder list by reference and swaps it out.
			if (mDetail.getComments().size() == 0) {
				ArrayList<PolicyNotice.PolicyNoticeComment> comments = new ArrayList<PolicyNotice.PolicyNoticeComment>();
				PolicyNotice.PolicyNoticeComment noticeComment = new PolicyNotice.PolicyNoticeComment();

				noticeComment.setSenderName("");
				noticeComment.setSenderId("");
				noticeComment.setReplyContent("");
				noticeComment.setTime(new Date());
				comments.add(noticeComment);
				commentsListAdapter = new CommentsListAdapter(this,comments,"no");
			} else {
				commentsListAdapter = new CommentsListAdapter(this,mDetail.getComments(),null);
			}
			commentList.setAdapter(commentsListAdapter);
		}
	}

	/**
	 * Starts the notice load. Setting isLoading here re-enables load-more after an earlier empty
	 * page had disabled it.
	 */
	private void refresh(boolean showLoading) {
		isLoading=true;
		getPolicyNoticeTask = new GetPolicyNoticeTask(this, showLoading);
		getPolicyNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { noticeId });
	}


	/**
	 * Passes the whole image list plus the tapped index under the keys the pager activity reads.
	 */
	private void startImagePagerActivity(int position,ArrayList<ImageInfo> mImgs) {
		Intent intent = new Intent(this, ShowImage3.class);
		intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", mImgs);
		intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
		startActivity(intent);
	}

	/**
	 * Also reached from the back key through onKeyDown with a null view. Both tasks are cancelled
	 * before finishing so their callbacks are less likely to touch views of a closed screen.
	 */
	public void back(View v) {
		if (mGetPolicyCommentTask != null) {
			mGetPolicyCommentTask.cancel(true);
		}
		if (getPolicyNoticeTask != null) {
			getPolicyNoticeTask.cancel(true);
		}
		finish();
	}

	/**
	 * The back key is consumed here and routed through back(); other keys keep their default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	private void resetPage() {
		mPage = 2;
	}
	private void showLoading() {
		rlContent.setVisibility(View.GONE);
		rlDeleted.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
	}
	private void showError() {
		rlContent.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
		rlDeleted.setVisibility(View.GONE);
	}
	private void showContent() {
		rlContent.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlDeleted.setVisibility(View.GONE);
	}
	private void showDeleted() {
		rlContent.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlDeleted.setVisibility(View.VISIBLE);
	}
	/**
	 * Loads the full notice. isRefresh selects whether the full-screen loading overlay is shown
	 * while the request runs.
	 */
	private class GetPolicyNoticeTask extends AsyncTask<String, Integer,Result> {
		boolean isRefresh;
		public GetPolicyNoticeTask(Context context, boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {
			if (isRefresh) {
				showLoading();
			}
			// The page counter is reset on every notice load because setView replaces the comments
			// with the freshly fetched ones.
			resetPage();
		}

		@Override
		protected Result doInBackground(String... params) {
			return fetchNotice(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleNotice(result);
		}

		/**
		 * Network errors are caught and turn into a null Result, which handleNotice treats as a
		 * failure.
		 */
		protected Result fetchNotice(String... params) {
			String watchDogNoticeId = params[0];

			Result result = null;
			try {
				result = ApiClient.getWatchDogNotice(getApp(),watchDogNoticeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Success needs a non-null result, a non-null entity and code "14000". Code "20005" shows
		 * a toast and closes the activity. Every other outcome, including null, shows the error
		 * layout. onRefreshComplete is called on every branch so the pull spinner stops.
		 */
		protected void handleNotice(Result result) {
			super.onPostExecute(result);
			if (result != null && result.entity != null && result.getCode().equals("14000")) {
				ArrayList<PolicyNotice> resultList = new ArrayList<PolicyNotice>();
				try {
					JSONObject obj = (JSONObject) result.entity;
					mDetail = PolicyNotice.parse(obj);
					setView();
					showContent();
					// Runs after setView because setView creates the adapter that receives the
					// keywords.
					commentsListAdapter.setKeywords(mDetail.getKeywords());
				} catch (Exception e) {
					showError();
					e.printStackTrace();
				}
				commentList.onRefreshComplete();
			} else if (result != null && result.entity != null && result.getCode().equals("20005")) {
				Toast.makeText(WatchDogPolicyNoticeDetailActivity.this, "此公告已删除", Toast.LENGTH_SHORT).show();
				commentList.onRefreshComplete();
				finish();
			} else {
				showError();
				commentList.onRefreshComplete();
			}
		}
	}

	/**
	 * Fetches the next page of replies for the current notice, using mPage as the page number.
	 */
	private class GetPolicyCommentTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return fetchPolicyReply(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handlePolicyReply(result);
		}

		protected Result fetchPolicyReply(String... params) {

			Result result = null;
			try {
				result = ApiClient.getPolicyReply(getApp(), noticeId, mPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handlePolicyReply(Result result) {
			// Anything other than a JSONArray entity, including a null result, is handled like an
			// empty page: paging stops and the end-of-list footer is shown.
			if (result != null && result.entity instanceof JSONArray) {
				JSONArray array = (JSONArray) result.entity;
				if (array != null) {
					try {
						// A non-empty page advances mPage, so after one successful load-more the
						// next request asks for page 3.
						if (array.length() > 0) {
							mPage++;

							ArrayList<PolicyNotice.PolicyNoticeComment> resultList = PolicyNotice.PolicyNoticeComment.parse(array);
							// New comments are appended to the notice's own list. If the adapter
							// still holds the blank placeholder list, it is replaced by one over
							// the notice's list; otherwise notifyDataSetChanged() shows them.
							mDetail.getComments().addAll(resultList);
							if (commentsListAdapter.comments != mDetail.getComments()) {
								commentsListAdapter = new CommentsListAdapter(WatchDogPolicyNoticeDetailActivity.this, mDetail.getComments(), null);
								commentsListAdapter.setKeywords(mDetail.getKeywords());
								commentList.setAdapter(commentsListAdapter);
							}
							commentsListAdapter.notifyDataSetChanged();

							isLoading=true;
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							pullUpfooterView.setVisibility(View.GONE);
						} else {
							// An empty page means no more replies. The footer stays visible
							// showing the finished row, and isLoading stays false until the next
							// refresh.
							isLoading=false;
							finish_load.setVisibility(View.VISIBLE);
							upLoading.setVisibility(View.GONE);
							pullUpfooterView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				isLoading=false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			}
			// Called on every path so that a pull-down spinner never stays stuck.
			commentList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Grid adapter over the notice's images. It keeps the notice itself so click handlers can read
	 * its image list back.
	 */
	class ImagesGridAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<ImageInfo> mImages;
		PolicyNotice mDetail;

		public ImagesGridAdapter(Context c, PolicyNotice d) {
			mContext = c;
			mImages = d.getmImgs();
			mDetail = d;
		}

		final int ITEM_TYPE_ONE_ITEM = 0;
		final int ITEM_TYPE_ITEM = 1;

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * A single image uses a larger item layout, and two view types are declared so that
		 * recycled views are never reused across the two layouts.
		 */
		@Override
		public int getItemViewType(int position) {
			if (mImages.size() == 1) {
				return ITEM_TYPE_ONE_ITEM;
			} else {
				return ITEM_TYPE_ITEM;
			}
		}

		public void setDetail(PolicyNotice d) {
			mDetail = d;
			mImages = d.getmImgs();
		}

		public PolicyNotice getDetail() {
			return mDetail;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		public void setImages(ArrayList<ImageInfo> images) {
			mImages = images;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			Holder holder = null;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in the tag is reused and just rebound to the new image URL.
			if (convertView == null) {

				if (getItemViewType(position) == ITEM_TYPE_ONE_ITEM) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_one_item_img, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_item_img, null);
				}
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String url = mImages.get(position).getUrl();
			ImageLoader.getInstance().displayImage(url,holder.icon,GroupApplication.defaultOptions);
			return convertView;
		}

		class Holder {
			ImageView icon;
		}

	}

	/**
	 * Adapter for the comment rows. A non-null state marks the placeholder list built in setView.
	 */
	private class CommentsListAdapter extends BaseAdapter{
		/**
		 * Starts empty so rows drawn before setKeywords is called are censored against no words.
		 */
		List<String> keywords = new ArrayList<String>();
		Context mContext;
		ArrayList<PolicyNotice.PolicyNoticeComment> comments;
		String mState;

		public CommentsListAdapter(Context c, ArrayList<PolicyNotice.PolicyNoticeComment> comments, String state) {
			mContext = c;
			this.comments = comments;
			mState=state;
		}

		public void setKeywords(List<String> keywords){
			this.keywords = keywords;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.notice_comment, null);
				TextView time = (TextView) convertView.findViewById(R.id.tvGrow_comment_time);
				TextView sender = (TextView) convertView.findViewById(R.id.tvReply_sender);
				TextView replyTarget = (TextView) convertView.findViewById(R.id.tvReplyTarget);
				TextView content = (TextView) convertView.findViewById(R.id.tvGrow_comment_content);
				TextView address = (TextView) convertView.findViewById(R.id.tv_adress);
				ImageView photo = (ImageView) convertView.findViewById(R.id.reply_photo);
				holder = new Holder();

				holder.content = content;
				holder.time = time;
				holder.address = address;
				holder.sender = sender;
				holder.replyTarget = replyTarget;
				holder.photo = photo;

				// Visibility is set only when a row is first inflated, so the placeholder's rows
				// stay invisible.
				if (mState!=null) {
					convertView.setVisibility(View.INVISIBLE);
				}else {
					convertView.setVisibility(View.VISIBLE);
				}

				sender.setTag(holder);
				replyTarget.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Rebinding happens on every call, so recycled rows always show the comment at their
			// current position.
			PolicyNotice.PolicyNoticeComment comment = comments.get(position);
			holder.comment = comment;
			holder.sender.setText(comment.getSenderName());

			//需要计算时间间隔
			String time=StringUtils.friendly_time3(comment.getTime());
			holder.time.setText(time);
			// Keywords are masked first and smiley spans are applied to the censored text.
			Spannable spanContent = SmileUtils.getSmiledText(mContext, WordCensorUtil.wordCensor(keywords,comment.getReplyContent()));
			holder.content.setText(spanContent, TextView.BufferType.SPANNABLE);
			// When ignoreTarget() is true, the reply-target name and address views are hidden but
			// keep their space, because INVISIBLE is used rather than GONE.
			if (holder.comment.ignoreTarget()) {
				holder.replyTarget.setVisibility(View.INVISIBLE);
				holder.address.setVisibility(View.INVISIBLE);
			} else {
				holder.replyTarget.setVisibility(View.VISIBLE);
				holder.replyTarget.setText(comment.getReplyerName());

				holder.address.setVisibility(View.VISIBLE);
			}

			ImageLoader.getInstance().displayImage(comment.getSenderPortrait(), holder.photo,GroupApplication.defaultUserOptions);
			return convertView;
		}

		class Holder {
			TextView sender, time, replyTarget,content;
			PolicyNotice.PolicyNoticeComment comment;
			ImageView photo;
			TextView address;
		}
	}
}
