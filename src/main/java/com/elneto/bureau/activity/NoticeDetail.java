/*
 * Shows one notice, fetched by the id passed in the intent. A header with the sender, time, title,
 * content, images and audio sits above a pull-to-refresh list of the notice's comments. onCreate
 * builds the views and the popup, then refresh starts a GetNoticeTask. On code 32006 that task
 * parses the reply into mDetail and setView binds it; other outcomes show the error panel.
 * Scrolling to the list's end while isLoading is true starts a GetCommentTask, which fetches page
 * mPage and appends it to mDetail's comment list, a list the comments adapter shares. The notice's
 * sender gets a menu whose delete action runs DeleteNoticeTask; on success it returns a result
 * intent and finishes.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AudioAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.bean.Notice.NoticeComment;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.views.TextPage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeDetail extends BaseActivity{
	private Notice mDetail;
	private PullToRefreshListView commentList;
	private ListView listView;
	private GridView gvImages;
	private GridView gvAudios;
	private View readNumView;
	private ImageView ivSenderImg;
	private TextView tvSenderName,tvTime,
	unRead,isRead;
	private TextView tvReplyCount;
	private TextPage tvTitle,tvContent;
	private String noticeId;
	private RelativeLayout feed_comments;
	private View pullUpfooterView,finish_load,upLoading;
	private boolean isTeacher;
	private Notice.NoticeComment mComment;
	private RadioButton[] tips;
	
	private CommentsListAdapter commentsListAdapter;
	
	private View headerView;
	
	/**
	 * True while more comment pages may remain. refresh sets it and an empty page clears it; it
	 * gates the scroll-to-end loader.
	 */
	private boolean isLoading = false;
	/**
	 * Next comment page to request. It starts at 2, is reset to 2 by every notice load in
	 * onPreExecute, and goes up by one after each non-empty page.
	 */
	private int mPage = 2;
	/**
	 * Created once in onCreate and filled with extras only when a delete succeeds.
	 */
	private Intent dataForResult;
	/**
	 * Intent extra compared with Notice.NOTICE_TYPE_GROUP to choose 2 or 1 as the reply kind in
	 * the comment request.
	 */
	private String type;
	private String from;
	private ProgressDialog progressdialog;
	private RelativeLayout noticedetail_pop;
	private ImageView notice_option_pop;
	private PopupWindow popupWindow;
	private boolean isDelete;
	private InputMethodManager manager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs inside one try, so an exception or Error here is printed rather than thrown.
		// The order matters: refresh comes last because its task callbacks use the panels, list
		// and popup built by the earlier calls.
		try {
			setContentView(R.layout.activity_notice_detail);
			manager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			noticeId = getIntent().getStringExtra("noticeId");
			type = getIntent().getStringExtra("type");
			initView();
			initPopupWindow();
			dataForResult = new Intent();
			refresh(true, false);
		} catch (Exception e) {
			 e.printStackTrace();
		}catch (Error e) {
			 e.printStackTrace();
		}
	}
	/**
	 * Three sibling panels; showLoading, showError and showContent each leave exactly one of them
	 * visible.
	 */
	private RelativeLayout rlContent,rlLoading,rlError;
	/**
	 * Latest notice load, kept so onDestroy and back can cancel it.
	 */
	private GetNoticeTask mGetNoticeTask;
	private void initView() {
		rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		rlError = (RelativeLayout) findViewById(R.id.rlError);
		// Retrying from the error panel switches back to the loading panel and loads without the
		// two-second pause.
		rlError.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(true, false);
			}
		});
		// The header must exist before addHeaderView below, so it is inflated first.
		initHeaderView();
		commentList = (PullToRefreshListView) findViewById(R.id.lvNotice_comments);
		listView = commentList.getRefreshableView();
		if (Build.VERSION.SDK_INT >= 9)
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// The library handles only pull-down refresh; older comments are loaded by the scroll
		// listener and the footer below.
		commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		// The footer holds both the loading row and the end-of-list row, and stays hidden until a
		// page load begins.
		listView.addFooterView(pullUpfooterView);
		pullUpfooterView.setVisibility(View.GONE);
		listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling stops with the last row visible and more pages may
				// remain. The footer counts as that last row: with the header, 10 comments and the
				// footer, getCount is 12, so position 11 must be on screen.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& isLoading) {

					pullUpfooterView.setVisibility(View.VISIBLE);
					finish_load.setVisibility(View.GONE);
					upLoading.setVisibility(View.VISIBLE);
					
					// At most one comment load runs at a time. A new task starts only if none
					// exists yet or the previous one is no longer RUNNING, so idle events during a
					// load are ignored.
					if (mGetCommentTask==null) {
						mGetCommentTask = new GetCommentTask();
						mGetCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else {
						if (mGetCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
							mGetCommentTask = new GetCommentTask();
							mGetCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}						
					}
					
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		listView.addHeaderView(headerView);
		
		commentList.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down keeps the current content on screen and reloads the notice after a
				// two-second pause in the task.
				refresh(false, true);
			}
		});
		noticedetail_pop=(RelativeLayout) findViewById(R.id.noticedetail_pop);
		notice_option_pop=(ImageView) findViewById(R.id.notice_option_pop);
		noticedetail_pop.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// Tapping while the popup is showing does nothing. Otherwise it opens below the
				// menu icon, offset 10 px left and 20 px down.
				if(!popupWindow.isShowing()){
					
					popupWindow.showAsDropDown(notice_option_pop,-10,20);
				}
			}
		});
		
	
	}
	
	/**
	 * Inflates the notice header and keeps its child views in fields, which setView fills after
	 * each load.
	 */
	private void initHeaderView() {
		
		headerView = View.inflate(this, R.layout.notice_details_headview, null);
		
		gvImages = (GridView) headerView.findViewById(R.id.gvImages);
		gvAudios = (GridView) headerView.findViewById(R.id.gvRadios);
		feed_comments = (RelativeLayout) headerView.findViewById(R.id.feed_comments1);
		tvReplyCount = (TextView) headerView.findViewById(R.id.tvReplyCount);
		
		readNumView = headerView.findViewById(R.id.readNumView);
		
		ivSenderImg = (ImageView) headerView.findViewById(R.id.people_photo);
		tvSenderName = (TextView) headerView.findViewById(R.id.sender);
		tvTime = (TextView) headerView.findViewById(R.id.publish_time);
		tvTitle = (TextPage) headerView.findViewById(R.id.tvTitles);
		tvContent = (TextPage) headerView.findViewById(R.id.note);
		isRead=(TextView)headerView.findViewById(R.id.read_txt);
		unRead=(TextView)headerView.findViewById(R.id.unread_txt);
		
		
		// Below API 11 a long press on the title is consumed by returning true, so no default
		// long-press action follows.
		if (Build.VERSION.SDK_INT<11) {
			tvTitle.setOnLongClickListener(new OnLongClickListener() {
	            public boolean onLongClick(View v) {
	                return true;
	            }
	        });
		}
		// Below API 11 a long press on the content shows the cursor and returns false, so the
		// default long-press handling still runs.
		if (Build.VERSION.SDK_INT<11) {
			tvContent.setOnLongClickListener(new OnLongClickListener() {
	            public boolean onLongClick(View v) {
	            	tvContent.setCursorVisible(true);
	                return false;
	            }
	        });
		}
	
		
		// Opens the read-confirmation list for this notice's id. setView makes this view visible
		// only for reply type 2.
		readNumView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(NoticeDetail.this,ConfirmListActivity.class);
				intent.putExtra("noticeId", mDetail.getNoticeId());
				startActivity(intent);
			}
		});
		
		gvImages.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Images are read from the adapter's own Notice, so the pager receives the same
				// list the grid is showing.
				GridView gView = (GridView) parent;
				Notice detail = ((NoticeDetail.ImagesGridAdapter)gView.getAdapter()).getDetail();
				startImagePagerActivity(position, detail.getmImgs());
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling pending loads keeps their result callbacks from touching a destroyed screen.
		if (mGetNoticeTask!=null) {
			mGetNoticeTask.cancel(true);
		}
		if (mGetCommentTask!=null) {
			mGetCommentTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pauses audio handled by AudioAdapter whenever the screen stops.
		AudioAdapter.onPause();
	}
	/**
	 * Binds mDetail into the header and the comment list, replacing both adapters on every call.
	 * It does nothing while mDetail is null.
	 */
	private void setView() {

		if (mDetail != null) {
			// Reply type 2 shows the read and unread counts; any other type hides the count row.
			if (mDetail.getReplyType() == 2) {
				readNumView.setVisibility(View.VISIBLE);
                isRead.setText(mDetail.getNumRead()+"");
                unRead.setText(mDetail.getNumUnread()+"");
			} else {
				readNumView.setVisibility(View.GONE);
			}
			// The notice's first page of comments, which came with it.
			ArrayList<NoticeComment> commentItems = mDetail.getComments();
			
			// The adapter holds the very list inside mDetail, so pages that GetCommentTask appends
			// appear after notifyDataSetChanged. A null state leaves every row visible.
			commentsListAdapter  = new CommentsListAdapter(this,commentItems,null);
			commentList.setAdapter(commentsListAdapter);
			commentList.setVisibility(View.VISIBLE);
			feed_comments.setVisibility(View.INVISIBLE);

			String portraitStr  = mDetail.getPortrait().getUrl();
			
			ImageLoader.getInstance().displayImage(portraitStr, ivSenderImg, GroupApplication.defaultUserOptions);
			tvSenderName.setText(mDetail.getAuthor());
		
			tvTime.setText(StringUtils.classNoticeTime(mDetail.getmTime()));
			
			Spannable span = SmileUtils.getSmiledText2(this, mDetail.getmContent());
			tvContent.setText(span, BufferType.SPANNABLE);
			span = SmileUtils.getSmiledText2(this, mDetail.getmTitle());
			tvTitle.setText(span, BufferType.SPANNABLE);
			
			// Column width is 64 dp by default, 240 dp for a single image and 80 dp for two, and
			// an empty image list hides the grid. Example: three images keep 64 dp columns.
			int size = DisplayUtils.Dp2Px(this, 64);
			int img_num = mDetail.getmImgs().size();
			if (img_num==0) {
				gvImages.setVisibility(View.GONE);
			}
			if (img_num == 1) {
				size = DisplayUtils.Dp2Px(this,240);
			}
			if (img_num == 2) {
				size = DisplayUtils.Dp2Px(this,80);
			}
			gvImages.setColumnWidth(size);
			
			ImagesGridAdapter imagesAdapter = new ImagesGridAdapter(this,mDetail);
			
			gvImages.setAdapter(imagesAdapter);
			
			// With no audio clips the audio grid is hidden; the adapter is still set on the empty
			// list.
			if (mDetail.getmAudios().size()==0) {
				
				gvAudios.setVisibility(View.GONE);
			}
			
			AudioAdapter radioAdapter = new AudioAdapter(this,mDetail.getmAudios());
			gvAudios.setAdapter(radioAdapter);
			// Only the user who sent the notice sees the option menu that offers deletion.
			if(getCurrentUser().getUserId().equals(mDetail.getSender())){
				noticedetail_pop.setVisibility(View.VISIBLE);
				  
			  }else{
				  noticedetail_pop.setVisibility(View.GONE);
			  }
		}
		
	}
	
	/**
	 * Builds the option popup once at startup. Its only shown action is delete, which asks for
	 * confirmation first.
	 */
	private void initPopupWindow(){
		
	View contentView = LayoutInflater.from(this).inflate(R.layout.notice_popup,null);
	popupWindow = new PopupWindow(contentView,
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	popupWindow.setOutsideTouchable(true);
	popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	// A background drawable is set together with outside-touchable so that a tap outside the popup
	// closes it.
	popupWindow.setBackgroundDrawable(new BitmapDrawable());
	popupWindow.update();
	popupWindow.setTouchable(true);
	popupWindow.setFocusable(true);
	RelativeLayout delete=(RelativeLayout) contentView.findViewById(R.id.delete);
	
	delete.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder=new AlertDialog.Builder(NoticeDetail.this);
			builder.setMessage("确定删除此条公告吗?")
					.setCancelable(false)
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									// DeleteNoticeTask dismisses this dialog, either from
									// onProgressUpdate on an exception or from onDeleteResult.
									progressdialog = new ProgressDialog(NoticeDetail.this);
									progressdialog.setMessage("正在删除...");
									progressdialog.show();
									deleteNoticeTask = new DeleteNoticeTask();
									deleteNoticeTask.
									executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
	        AlertDialog alert = builder.create();
	        alert.show();
	        // The popup closes as soon as the confirmation appears, whichever button is chosen
	        // afterwards.
	        popupWindow.dismiss();
		}
	});

	}
	
	/**
	 * Passes the image list and the tapped index to ShowImage3 under these two extra keys.
	 */
	private void startImagePagerActivity(int position,
			ArrayList<ImageInfo> images) {
		Intent intent = new Intent(this, ShowImage3.class);
		intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", images);
		intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
		startActivity(intent);
	}

	/**
	 * Marks more pages as possible, then loads the notice. showLoading switches to the loading
	 * panel first; delayed makes the task wait two seconds before its request.
	 */
	public void refresh(boolean showLoading, boolean delayed) {
		
		isLoading = true;
		mGetNoticeTask = new GetNoticeTask(this,showLoading,delayed);
		mGetNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noticeId);
	}
	
	/**
	 * Closes the screen and cancels any of the three tasks still pending. Cancelled tasks skip
	 * onPostExecute, so no callback updates the finishing activity.
	 */
	public void back(View v) {
		
		finish();
		
		if (mGetCommentTask!=null) {
			mGetCommentTask.cancel(true);
		}
		if (mGetNoticeTask!=null) {
			mGetNoticeTask.cancel(true);
		}
		if(deleteNoticeTask!=null){
			deleteNoticeTask.cancel(true);
		}
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key goes through back so pending tasks are cancelled; other keys keep default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void resetPage() {
		mPage = 2;
	}
	
	private void showLoading() {
		rlContent.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
		
	}
	
	private void showError() {
		rlContent.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
	}
	
	private void showContent() {
		rlContent.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Grid adapter over a notice's images. A single image uses a larger one-item layout, so there
	 * are two view types and a row of one kind is never recycled as the other.
	 */
	private class ImagesGridAdapter extends BaseAdapter {

		Context mContext;
		
		ArrayList<ImageInfo> mImages;
		Notice mDetail;
		final int ITEM_TYPE_ONE_ITEM = 0;
		final int ITEM_TYPE_ITEM = 1;
		public ImagesGridAdapter(Context context,Notice detail){
			mContext = context;
			mImages = detail.getmImgs();
			mDetail = detail; 
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The type depends only on the total image count, so every cell in one grid shares the
			// same type.
			if (mImages.size() == 1) {
				return ITEM_TYPE_ONE_ITEM;
			}
			return ITEM_TYPE_ITEM;
		}
		
		public void setDetail(Notice detail) {
			mDetail = detail;
			mImages = mDetail.getmImgs();
		}
		
		public Notice getDetail() {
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				if (getItemViewType(position) == ITEM_TYPE_ONE_ITEM) {
					
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.list_item_grow_grid_one_item_img, null);
				}else {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.list_item_grow_grid_item_img, null);
				}
				
				holder = new Holder();
				
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
				
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			String thumbnail = mImages.get(position).getThumbUrl();
			// The loaded URL is remembered on the holder, so a recycled cell already showing this
			// thumbnail is not reloaded. A null URL leaves the cell's previous image in place.
			if (thumbnail != null && !thumbnail.equals(holder.thumbUrl)) {
				
				ImageLoader.getInstance().displayImage(thumbnail, holder.thumbnail, GroupApplication.defaultOptions);
				
				holder.thumbUrl = thumbnail;
			}
			
			return convertView;
		}
		
		class Holder {
			ImageView thumbnail;
			String thumbUrl;
		}

	}
	/**
	 * 删除公告任务
	 */
	DeleteNoticeTask  deleteNoticeTask;
	/**
	 * Deletes mDetail on the server. An exception in the request is published as progress, which
	 * sets hasError, closes the dialog and shows an error toast; onPostExecute then skips the null
	 * result.
	 */
	private class DeleteNoticeTask extends AsyncTask<Integer, Object, Result>  {
		boolean hasError;
		@Override
		protected void onPostExecute(Result result) {
			onDeleteResult( result);
		}
		protected void onDeleteResult(Result result) {
			if (!hasError) {
				progressdialog.dismiss();
				
				try {
					// On DELETE_OK the result intent asks the caller to remove this id and
					// refresh, and the screen finishes. The server message is toasted for any
					// code, and a failure reading the result shows the network error toast
					// instead.
					if (GroupApplication.DELETE_OK.equals(result.getCode())) {
						dataForResult.putExtra("remove", true);
						dataForResult.putExtra("id", mDetail.getNoticeId());
						dataForResult.putExtra("needRefresh", true);
						setResult(RESULT_OK, dataForResult);
						finish();
					}
					Toast.makeText(NoticeDetail.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(NoticeDetail.this,
							R.string.net_error,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
			
			
			
		}
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length>0) {
				if (values[0] instanceof Exception) {
					hasError = true;
					progressdialog.dismiss();
					Toast.makeText(NoticeDetail.this,
							R.string.publish_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		protected Result doInBackground(Integer... arg0) {
			
			try {
				
				return ApiClient.delNotice(getApp(),mDetail);
			} catch (Exception e) {
				publishProgress(e);
				e.printStackTrace();
				return null;
				
			}
		}
	}
	GetCommentTask mGetCommentTask;
	/**
	 * Fetches one further page of replies. A null result, or any code other than 20004, leaves the
	 * footer spinner up and isLoading true, so the next idle scroll to the end retries.
	 */
	private class GetCommentTask extends AsyncTask<String, Object, Result>  {
		@Override
		protected void onPostExecute(Result result) {
			onCommentsLoaded( result);
		}
		protected void onCommentsLoaded(Result result) {
			// A non-empty page is appended to the shown comments and moves mPage on; an empty
			// page ends the paging.
			if (result != null && "20004".equals(result.getCode()) && result.entity instanceof JSONArray) {
				try {
					// The reply array is wrapped under the key "reply" so it can go through
					// Notice.parse, whose getComments then yields this page.
					JSONObject page = new JSONObject();
					page.put("reply", result.entity);
					ArrayList<NoticeComment> comments = Notice.parse(page).getComments();
					if (comments.size() > 0) {
						mDetail.getComments().addAll(comments);
						commentsListAdapter.notifyDataSetChanged();
						// Example: once page 2 arrives mPage becomes 3, and the footer hides until
						// the next scroll to the end.
						mPage++;
						pullUpfooterView.setVisibility(View.GONE);
					} else {
						isLoading = false;
						finish_load.setVisibility(View.VISIBLE);
						upLoading.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		protected Result doInBackground(String... arg0) {
			Result r = null;
			try {
				// Group notices ask for reply kind 2 and others for 1. mPage is read when the task
				// runs, so it reflects the pages loaded so far.
				r = ApiClient.noticeGetReply(getApp(), noticeId, 
						Notice.NOTICE_TYPE_GROUP.equals(type) ? 2 : 1, mPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return r;
		}
	}
	
	/**
	 * Loads the notice by id. showLoading picks whether the loading panel replaces the content,
	 * and delayed adds a two-second wait before the request.
	 */
	private class GetNoticeTask extends AsyncTask<String, Object, Result>  {
		boolean showLoading;
		boolean delayed;
		@Override
		protected void onPostExecute(Result result) {
			onNoticeLoaded( result);
		}
		public GetNoticeTask(Context context,boolean show,boolean delayed){
			showLoading = show;
			this.delayed = delayed;
		}
		@Override
		protected void onPreExecute() {
			if (showLoading) {
				showLoading();
			}
			// Resetting here, on the main thread before the request, makes every reload restart
			// comment paging at page 2.
			resetPage();
		}
		
		
		protected Result doInBackground(String... arg0) {
			String noticeId = arg0[0];
			Result result= null;
			try {
				if (delayed) {
					// When delayed is set the request starts two seconds later, so a pull-down
					// keeps its refresh indicator up at least that long.
					Thread.sleep(2000);
				}
				
				result  = ApiClient.getNotice(getApp(), noticeId, 4);
				
			} catch (Exception e) {
				
				e.printStackTrace();
				return null;
			}
			return result;
		}
		
		protected void onNoticeLoaded(Result result) {
			super.onPostExecute(result);
			
			// Code 32006 with an entity is a success. If the entity is not a JSONObject, mDetail
			// keeps its previous value and that notice is bound again; a parse or binding failure
			// switches to the error panel. Only this branch ends the pull-to-refresh indicator.
			if (result != null && result.entity!=null && result.getCode().equals("32006")) {
				try {
					if (result.entity instanceof JSONObject) {
						
						JSONObject entity = (JSONObject) result.entity;
						mDetail = Notice.parse(entity);
						mDetail.setNoticeId(noticeId);
					}
				
					showContent();
					setView();
				} catch (Exception e) {
					showError();
					e.printStackTrace();
				}
				commentList.onRefreshComplete();
				
			}
			
			else if(result != null && result.entity!=null && result.getCode().equals("20005")){
				// Code 20005 with an entity shows a toast and the error panel. Every other case,
				// including a null result from a failed request, shows the network error toast
				// instead.
				Toast.makeText(NoticeDetail.this, "没有获取到数据，该公告可能已被删除", Toast.LENGTH_SHORT).show();
				showError();
			}
			
			else {
				Toast.makeText(NoticeDetail.this,
						R.string.net_error,
						Toast.LENGTH_SHORT).show();
				showError();
			}
		}
	}
	
	
	/**
	 * Lists the notice's comments from a list held by reference, the same one GetCommentTask
	 * appends to. A non-null state hides each newly inflated row.
	 */
	class CommentsListAdapter extends BaseAdapter {

		Context mContext;
		String mState;
		ArrayList<Notice.NoticeComment> comments;
		public CommentsListAdapter(Context context,ArrayList<Notice.NoticeComment> reply,String state){
			
			this.mContext = context;
			this.comments = reply;
			this.mState = state;
			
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.notice_comment, null);

				TextView time = (TextView) convertView
						.findViewById(R.id.tvGrow_comment_time);
				TextView senderName = (TextView) convertView
						.findViewById(R.id.tvReply_sender);
				TextView targetName = (TextView) convertView
						.findViewById(R.id.tvReplyTarget);

				TextView content = (TextView) convertView
						.findViewById(R.id.tvGrow_comment_content);

				TextView address = (TextView) convertView.findViewById(R.id.tv_adress);
				ImageView photo = (ImageView) convertView
						.findViewById(R.id.reply_photo);

				holder = new Holder();
				holder.content = content;
				holder.time = time;
				holder.address = address;
				holder.senderName = senderName;
				holder.targetName = targetName;
				holder.photo = photo;

				if (mState != null) {
					convertView.setVisibility(View.INVISIBLE);
				}else {
					convertView.setVisibility(View.VISIBLE);
				}
				
				
				// The holder is tagged on both name views, so their click handlers read the
				// comment currently bound to the row, which changes as rows are recycled.
				senderName.setTag(holder);
				senderName.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Notice.NoticeComment comment = ((Holder)v.getTag()).comment;
						
						NoticeDetail mContext = (NoticeDetail) CommentsListAdapter.this.mContext;
						// Tapping the sender name prepares mComment as a reply on this notice
						// aimed at that comment's sender. Tapping the target name does the same
						// for the comment's target.
						mComment =new NoticeComment();	
						mComment.setTarget(comment.getSender());
						mComment.setTargetName(comment.getSenderName());
						mComment.setNotice(mDetail);
					}
				});
				targetName.setTag(holder);
				targetName.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Notice.NoticeComment comment = ((Holder)v.getTag()).comment;
						
						NoticeDetail mContext = (NoticeDetail) CommentsListAdapter.this.mContext;
						mComment =new NoticeComment();	
						mComment.setTarget(comment.getTarget());
						mComment.setTargetName(comment.getTargetName());
						mComment.setNotice(mDetail);
					}
				});
				
				convertView.setTag(holder);
			}else {
				holder = (Holder)convertView.getTag();
			}
			Notice.NoticeComment comment = comments.get(position);
			holder.comment = comment;
			holder.senderName.setText(comment.getSenderName());
			holder.time.setText(StringUtils.friendly_time3(comment.getTime()));
			
			Spannable span = SmileUtils.getSmiledText2(mContext, comment.getContent());
			holder.content.setText(span, BufferType.SPANNABLE);
			// Comments that ignore their target hide the target name and the address view.
			// INVISIBLE is used rather than GONE, so the row layout keeps its space.
			if (holder.comment.ignoreTarget()) {
				
				holder.targetName.setVisibility(View.INVISIBLE);
				holder.address.setVisibility(View.INVISIBLE);
			}else {
				holder.targetName.setVisibility(View.VISIBLE);
				holder.targetName.setText(comment.getTargetName());
				holder.address.setVisibility(View.VISIBLE);
			}
			
			
				
			// The portrait is requested on every bind, unlike the image grid, which skips a
			// thumbnail already shown.
			ImageLoader.getInstance().displayImage(comment.getSenderPortrait(),
					holder.photo, GroupApplication.defaultUserOptions);
				 
			
			
			return convertView;
		}
		
		class Holder {
			TextView time;
			TextView senderName;
			TextView targetName;
			TextView content;
			TextView address;
			NoticeComment comment;
			ImageView photo;
		}
		
	}
	

	
	

}
