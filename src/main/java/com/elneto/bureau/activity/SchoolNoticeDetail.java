/*
 * Shows one school notice with its images, audio clips, read counts and a paged comment list,
 * fetching everything on background AsyncTasks. onCreate reads the notice id, a header name and a
 * source flag from the intent, then refresh picks one of two detail tasks by that flag. Each
 * detail task parses its response into mDetail, switches the screen from loading or error to
 * content, and calls setView to bind the header widgets and adapters. More comment pages load when
 * the list is scrolled to its end, gated by the shared isLoading flag and the mPage counter that
 * refresh resets. Pulling down re-runs refresh without the full-screen loading panel.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AudioAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.bean.ClassNotice;
import com.elneto.bureau.bean.ClassNotice.NoticeComment;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.utils.WordCensorUtil;
import com.elneto.bureau.views.TextPage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolNoticeDetail extends BaseActivity {
	/**
	 * Id passed in the intent under noticeId; it is sent unchanged to the detail and reply
	 * requests.
	 */
	private String noticeId;
	/**
	 * Notice currently shown. It is null until a detail task succeeds, and setView does nothing
	 * while it is null. Comment pages are appended to its comment list.
	 */
	private ClassNotice mDetail;
	private View headerView;
	private ChildInfo child;
	private boolean isTeacher;
	private PullToRefreshListView commentList;
	private RelativeLayout feed_comments;
	private TextView tvReplyCount;
	private View readNumView;
	/**
	 * Footer under the comments. upLoading is shown while a page request is pending, and
	 * finish_load once no further page is available.
	 */
	private View pullUpfooterView,finish_load,upLoading;
	private ImageView ivSenderImg;
	private TextView tvSenderName;
	private TextPage tvContent;
	private TextPage tvTitle;
	private TextView tvTime;
	private GridView gvImages;
	private GridView gvAudios;
	private RelativeLayout rlContent;
	private RelativeLayout rlLoading;
	private RelativeLayout rlError;
	private TextView isRead,unRead;
	private Button readBtn;
	private CommentsListAdapter commentsListAdapter;

	private RelativeLayout noticedetail_pop;
	private EditText medInput;
	private InputMethodManager manager;
	private ListView listView;
	private Intent dataForResult;
	/**
	 * Most recent comment-page task. The scroll listener starts a new one only when this is null
	 * or not running.
	 */
	GetCommentTask mGetCommentTask;
	private String name;
	private TextView schoolClassName;

	/**
	 * The intent extra from defaults to 0 when absent, which selects the GetNoticeTask path in
	 * refresh. The first load passes true, so the full-screen loading panel replaces the content
	 * until the response arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_notice_detail);
		noticeId = getIntent().getStringExtra("noticeId");
		name=getIntent().getStringExtra("name");
		from=getIntent().getIntExtra("from",0);
		initView();
		dataForResult = new Intent();
		refresh(true);
	}
	/**
	 * Wires the error panel's reload button and the pull-to-refresh list with its header and
	 * footer. Both are attached here, before setView first sets an adapter. The footer is added as
	 * not selectable and starts hidden.
	 */
	private void initView() {
		rlContent = (RelativeLayout)findViewById(R.id.rlContent);
		rlLoading = (RelativeLayout)findViewById(R.id.rlLoading);
		rlError = (RelativeLayout)findViewById(R.id.rlError);
		rlError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});
		initHeaderView();
		commentList = (PullToRefreshListView)findViewById(R.id.lvNotice_comments);
		listView = commentList.getRefreshableView();
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// Only pull-down is enabled on the widget; loading further comments is handled by the
		// scroll listener below.
		commentList.setMode(Mode.PULL_FROM_START);

		pullUpfooterView=LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load=pullUpfooterView.findViewById(R.id.finish_load);
        upLoading=pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        listView.addFooterView(pullUpfooterView,null,false);
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new OnScrollListener(){
        	@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
        		 // Fires once scrolling settles with the last row, the footer, in view. For
        		 // example, with the header, 5 comments and the footer, getCount is 7, so the last
        		 // visible position must be 6. Here isLoading means more pages may still exist; it
        		 // is false after an empty or failed page until refresh sets it again.
        		 if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1){
                     if(isLoading){
                         pullUpfooterView.setVisibility(View.VISIBLE);
                         finish_load.setVisibility(View.GONE);
                         upLoading.setVisibility(View.VISIBLE);
                         if(mGetCommentTask==null){
							mGetCommentTask=new GetCommentTask();
							mGetCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}else{
							// An AsyncTask instance can run only once, so a fresh task is built
							// whenever the previous one is not running. While it is still running,
							// the scroll is ignored so the same page is not requested twice.
							if(mGetCommentTask.getStatus()!=Status.RUNNING){
								mGetCommentTask=new GetCommentTask();
								mGetCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}

                     }
                 }
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
        });
		commentList.getRefreshableView().addHeaderView(headerView);
		// Pull-down refresh passes false, so the current content stays visible instead of
		// switching to the loading panel.
		commentList.setOnRefreshListener(new OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh(false);
			}
		});
	}
	/**
	 * Inflates the header that shows the notice body and finds its widgets. The class name text
	 * starts as the intent's name, and the watch-dog path may overwrite it later. Tapping an image
	 * opens the pager at the tapped position, using the image list of the notice held by the
	 * grid's adapter.
	 */
	private void initHeaderView(){
		headerView=View.inflate(this, R.layout.notice_details_headview, null);
		schoolClassName=(TextView)headerView.findViewById(R.id.schoolClassName);

		readBtn=(Button)headerView.findViewById(R.id.btn_read);
		gvImages = (GridView) headerView.findViewById(R.id.gvImages);
		gvAudios = (GridView) headerView.findViewById(R.id.gvRadios);
		feed_comments=(RelativeLayout) headerView.findViewById(R.id.feed_comments1);
		tvReplyCount=(TextView)headerView.findViewById(R.id.tvReplyCount);
		readNumView=headerView.findViewById(R.id.readNumView);
		ivSenderImg = (ImageView) headerView.findViewById(R.id.people_photo);
		tvSenderName = (TextView) headerView.findViewById(R.id.sender);
		tvTime = (TextView) headerView.findViewById(R.id.publish_time);
		tvTitle = (TextPage) headerView.findViewById(R.id.tvTitles);
		tvContent= (TextPage) headerView.findViewById(R.id.note);
		isRead = (TextView) headerView.findViewById(R.id.read_txt);
		unRead = (TextView) headerView.findViewById(R.id.unread_txt);
		schoolClassName.setText(name);
		gvImages.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ImagesGridAdapter adapter = (ImagesGridAdapter) ((GridView) parent).getAdapter();
				ClassNotice detail = adapter.getDetail();
				startImagePagerActivity(position, detail.getImgs());
			}
		});

	}
	/**
	 * Calls AudioAdapter's static onPause each time this screen stops; the notice's audio clips
	 * are played through that adapter in gvAudios.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AudioAdapter.onPause();
	}
	/**
	 * Binds the whole header and rebuilds the image, audio and comment adapters from mDetail. It
	 * runs after every successful detail load, so each refresh replaces the comment adapter with
	 * one over the notice's own comment list.
	 */
	private void setView() {
		if(mDetail!=null){
			// Read and unread counts are shown only when the notice needs confirming.
			if(mDetail.getReplyType()==ClassNotice.REPLY_TYPE_NEED_CONF){
				readNumView.setVisibility(View.VISIBLE);
				isRead.setText(""+mDetail.getNumRead());
				unRead.setText(""+mDetail.getNumUnread());

			}else{
				readNumView.setVisibility(View.GONE);
			}

			//初始化评论列表
			if(mDetail.getComments().size()==0){
				// With no comments, the adapter gets a one-item list holding a blank comment and a
				// non-null state. getView renders that as an invisible row, so the list has one
				// hidden entry rather than none.
				ArrayList<ClassNotice.NoticeComment> lists = new ArrayList<ClassNotice.NoticeComment>();
				ClassNotice.NoticeComment noticeComment = new NoticeComment();
				noticeComment.setSenderName("");
				noticeComment.setSender("");
				noticeComment.setId("");
				noticeComment.setContent("");
				noticeComment.setTime(new Date());
				lists.add(noticeComment);
				  commentsListAdapter=new CommentsListAdapter(SchoolNoticeDetail.this, lists,"no");
			}else{
				 commentsListAdapter = new CommentsListAdapter(SchoolNoticeDetail.this, mDetail.getComments(),null);
			}
			commentList.setAdapter(commentsListAdapter);

			// feed_comments is made INVISIBLE rather than GONE when there are no replies, so it
			// keeps its space in the header layout.
			if(mDetail.getReplyCount()==0){
				commentList.setVisibility(View.VISIBLE);
				feed_comments.setVisibility(View.INVISIBLE);
			}else{
				commentList.setVisibility(View.VISIBLE);
				feed_comments.setVisibility(View.VISIBLE);
				tvReplyCount.setText(String.valueOf(mDetail.getReplyCount()));		
			}
			String url=mDetail.getPortrait().getUrl();
			ImageLoader.getInstance().displayImage(url, ivSenderImg, GroupApplication.defaultUserOptions);
			tvSenderName.setText(mDetail.getSenderName());
			tvTime.setText(StringUtils.classNoticeTime(mDetail.getTime()));
			Spannable span = SmileUtils.getSmiledText2(this, mDetail.getContent());
			tvContent.setText(span, BufferType.SPANNABLE);
			Spannable spans = SmileUtils.getSmiledText2(this, mDetail.getTitle());
			tvTitle.setText(spans, BufferType.SPANNABLE);
			// Column width depends on the image count. One image gets Dp2Px(240) and two get
			// Dp2Px(80); any other count keeps Dp2Px(64), so 3 images use the 64 value. The grid
			// is hidden for zero images but still receives an empty adapter.
			int WIDHT3 = DisplayUtils.Dp2Px(this, 64);
			int size = mDetail.getImgs().size();
			if(size == 0){
				gvImages.setVisibility(View.GONE);
			}else{
				gvImages.setVisibility(View.VISIBLE);
			}
			if(size == 1){
				WIDHT3 = DisplayUtils.Dp2Px(this, 240);
			}
			if(size==2){
				WIDHT3 = DisplayUtils.Dp2Px(this, 80);
			}

			gvImages.setColumnWidth(WIDHT3);
			ImagesGridAdapter imageAdapter = new ImagesGridAdapter(this, mDetail);
			gvImages.setAdapter(imageAdapter);
			if(mDetail.getAudios().size() == 0){
				gvAudios.setVisibility(View.GONE);
			}else{
				gvAudios.setVisibility(View.VISIBLE);
			}
			AudioAdapter audioAdapter = new AudioAdapter(this, mDetail.getAudios());
			gvAudios.setAdapter(audioAdapter);
		}
	}

	/**
	 * Opens the full-screen viewer with the notice's whole image list and the tapped index, under
	 * two package-prefixed extra keys.
	 */
	private void startImagePagerActivity(int position, ArrayList<ImageInfo> imageUrls) {
		Intent intent = new Intent(this, ShowImage3.class);
		intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", imageUrls);
		intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
		startActivity(intent);
	}

	/**
	 * Restarts paging at page 2 and re-enables scroll loading before fetching. from selects the
	 * endpoint: 0 uses GetNoticeTask, 1 uses GetWatchDogNoticeTask, and any other value starts no
	 * request.
	 */
	public void refresh(boolean showProgress) {
		isLoading=true;
		resetPage();
		if(from==0){
			mGetNoticeTask = new GetNoticeTask(this, showProgress);
			mGetNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noticeId);
		}else if(from==1){
			mGetWatchDogNoticeTask=new GetWatchDogNoticeTask(this,showProgress);
			mGetWatchDogNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noticeId);
		}

	}

	/**
	 * Kept so back can cancel whichever detail task is in flight.
	 */
	private GetNoticeTask mGetNoticeTask;
	private GetWatchDogNoticeTask mGetWatchDogNoticeTask;
	private ClassNotice.NoticeComment mComment;

	private List<String> reslist;

	private List<String> reslistA;

	private View input;

	private CheckBox remindBox;

	private RelativeLayout remindCheckBoxView;

	private boolean isDelete;
	/**
	 * Words passed to WordCensorUtil.wordCensor when comment text is rendered. It is filled only
	 * from the watch-dog response's keyword array.
	 */
	private  List<String> keywords=new ArrayList<String>();
	/**
	 * True while more comment pages may be fetched. refresh and non-empty pages set it; empty,
	 * unparseable or failed pages clear it.
	 */
	private boolean isLoading=false;
	/**
	 * Source flag from the intent; it chooses which detail request refresh sends.
	 */
	private int from;

	/**
	 * Fetches the detail for the id in params[0] through ApiClient.getSchoolNoticeDetail off the
	 * main thread, then applies it on the main thread in onPostExecute.
	 */
	private class GetNoticeTask extends AsyncTask<String, Object, Result>{
		boolean showProgress;
		public GetNoticeTask(Context context, boolean showProgress){
			this.showProgress=showProgress;
		}
		@Override
		protected void onPreExecute() {
			if(showProgress){
				showLoading();
			}
		}
		
		@Override
		protected Result doInBackground(String... param) {
			return fetchNotice(param);
		}

		@Override
		protected void onPostExecute(Result result) {
			applyNotice(result);
		}

		/**
		 * Any exception from the request is printed and becomes a null result, which applyNotice
		 * treats like a network error.
		 */
		protected Result fetchNotice(String... params) {
			String noticeId = params[0];
			Result result = null;
			try {
				result = ApiClient.getSchoolNoticeDetail(getApp(), noticeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		/**
		 * Branches on the response. A null result or entity shows the error panel, and code 14000
		 * parses the entity. Code 20005 shows the server's message and closes the screen. Any
		 * other code shows the error panel and ends the pull-to-refresh animation.
		 */
		protected void applyNotice(Result result) {
			super.onPostExecute(result);
			if(result == null||result.entity==null){
				Toast.makeText(SchoolNoticeDetail.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				showError();
			}else if(result!=null&&result.entity!=null&&result.getCode().equals("14000")){

				ArrayList<ClassNotice> detail = new ArrayList<ClassNotice>();
				try {
					// Only a JSONArray entity is parsed, and only its first notice is kept. With
					// any other entity type, mDetail keeps its earlier value, and setView redraws
					// it or does nothing if none was loaded.
					if (result.entity instanceof JSONArray) {
						detail.addAll(ClassNotice.parse((JSONArray) result.entity));
						mDetail = detail.get(0);
						mDetail.setRead(true);
					}

					// showContent runs before setView. An exception from parsing or binding is
					// caught and replaces the screen with the error panel.
					showContent();
					setView();
				} catch (Exception e) {
					showError();
					e.printStackTrace();
				}
				commentList.onRefreshComplete();
			}else if(result.getCode().equals("20005")){
				Toast.makeText(SchoolNoticeDetail.this,result.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(SchoolNoticeDetail.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				showError();
				commentList.onRefreshComplete();
			}
		}
	}
	/**
	 * Same flow as GetNoticeTask, but against ApiClient.getWatchDogSchoolNoticeDetail. Its entity
	 * is a single JSON object rather than an array, and it also supplies the class name and an
	 * optional keyword list.
	 */
	private class GetWatchDogNoticeTask extends AsyncTask<String, Object, Result>{
		boolean showProgress;
		public GetWatchDogNoticeTask(Context context, boolean showProgress){
			this.showProgress=showProgress;
		}
		@Override
		protected void onPreExecute() {
			if(showProgress){
				showLoading();
			}
		}
		
		@Override
		protected Result doInBackground(String... param) {
			return fetchDetail(param);
		}

		@Override
		protected void onPostExecute(Result result) {
			applyDetail(result);
		}

		protected Result fetchDetail(String... params) {
			String noticeId = params[0];
			Result result = null;
			try {
				result = ApiClient.getWatchDogSchoolNoticeDetail(getApp(), noticeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void applyDetail(Result result) {
			super.onPostExecute(result);
			if (result == null||result.entity==null) {
				Toast.makeText(SchoolNoticeDetail.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				showError();
			}else if(result!=null&&result.entity!=null&&result.getCode().equals("14000")){
				ArrayList<ClassNotice> detail = new ArrayList<ClassNotice>();
				try {
					// A non-object entity makes this cast throw, and the catch below turns that
					// into the error panel.
					JSONObject entity=(JSONObject) result.entity;
					mDetail = ClassNotice.parse(entity);
					mDetail.setRead(true);
					schoolClassName.setText(mDetail.getName());
					// Each element of the optional keyword array is added as a string to the
					// activity-wide keywords list.
					if(entity.has("keyword")){
						JSONArray jsonArray=entity.getJSONArray("keyword");
						for(int i=0;i<jsonArray.length();i++){
							keywords.add(jsonArray.get(i).toString());
						}
					}
					showContent();
					setView();
					// Must follow setView, because setView builds a new comment adapter whose own
					// keyword list starts empty.
					commentsListAdapter.setKeywords(keywords);
				} catch (Exception e) {
					showError();
					e.printStackTrace();
				}
				commentList.onRefreshComplete();
			}else if(result!=null&&result.entity!=null&&result.getCode().equals("20005")){
				// Unlike GetNoticeTask, code 20005 here shows a fixed message instead of the
				// server's, then closes the screen.
				Toast.makeText(SchoolNoticeDetail.this, "此公告已删除", Toast.LENGTH_SHORT).show();
				finish();;
			}else{
				Toast.makeText(SchoolNoticeDetail.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				showError();
				commentList.onRefreshComplete();
			}
		}
	}
	
	/**
	 * Loads one page of replies for noticeId, using the page number in mPage when the request
	 * runs, and appends it to the notice's comments.
	 */
	private class GetCommentTask extends AsyncTask<String, Object, Result>{
		@Override
		protected Result doInBackground(String... param) {
			return fetchComments(param);
		}
		@Override
		protected void onPostExecute(Result result) {
			applyComments(result);
		}
		
		protected Result fetchComments(String... params) {
			Result result = null;
			try {
				result = ApiClient.schoolNoticeGetReply(getApp(), noticeId, mPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * A non-empty array advances mPage, appends the replies, keeps isLoading true and hides
		 * the footer. An empty array, a null or non-array result, or a parse error clears
		 * isLoading and shows the footer in its finished state, so scrolling stops requesting.
		 * Trace: after refresh mPage is 2; a page of 10 replies moves it to 3; a following empty
		 * page leaves it at 3 and disables loading until the next refresh.
		 */
		protected void applyComments(Result result) {
			if(result!=null&&result.entity instanceof JSONArray){
				JSONArray array = (JSONArray) result.entity;
				if(array!=null){
					try {
						if (array.length()>0) {
							mPage++;
				ArrayList<NoticeComment> comments = ClassNotice.NoticeComment.parse(array);
				// Appends into the notice's own comment list. The adapter is moved onto that list
				// when it still holds the blank placeholder row.
				mDetail.getComments().addAll(comments);
				if (commentsListAdapter.comments != mDetail.getComments()) {
					commentsListAdapter = new CommentsListAdapter(SchoolNoticeDetail.this, mDetail.getComments(), null);
					// The new adapter starts with its own empty keyword list, so the shared
					// keywords are applied again.
					commentsListAdapter.setKeywords(keywords);
					commentList.setAdapter(commentsListAdapter);
				}
				commentsListAdapter.notifyDataSetChanged();
				
							isLoading=true;
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							pullUpfooterView.setVisibility(View.GONE);
						}else{
							isLoading=false;
							finish_load.setVisibility(View.VISIBLE);
							upLoading.setVisibility(View.GONE);
							pullUpfooterView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						isLoading=false;
						finish_load.setVisibility(View.VISIBLE);
						upLoading.setVisibility(View.GONE);
						pullUpfooterView.setVisibility(View.VISIBLE);
					}
				}
			}else{
				isLoading=false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			}
			// Runs on every outcome, so a pull-down animation is ended as well.
			commentList.onRefreshComplete();
			super.onPostExecute(result);
			
		}
		
	}
	
	/**
	 * Cancels all three tasks with interruption. A cancelled AsyncTask calls onCancelled instead
	 * of onPostExecute, so no result is applied to the closing screen. view is not read, so
	 * onKeyDown can pass null.
	 */
	public void back(View view){
		if(mGetCommentTask!=null){
			mGetCommentTask.cancel(true);
		}
		if(mGetNoticeTask!=null){
			mGetNoticeTask.cancel(true);
		}
		if(mGetWatchDogNoticeTask!=null){
			mGetWatchDogNoticeTask.cancel(true);
		}
		finish();
	}

	/**
	 * The hardware back key goes through back so pending tasks are cancelled. Returning true keeps
	 * the default back handling from also running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Renders NoticeComment rows from the list it was given. It holds that list by reference, so
	 * appends from GetCommentTask appear after notifyDataSetChanged. A non-null state marks the
	 * placeholder list, whose rows are inflated invisible.
	 */
	class CommentsListAdapter extends BaseAdapter{
		Context mContext;
		ArrayList<NoticeComment> comments;
		String mState;
		private List<String> keywords=new ArrayList<String>();

		public void setKeywords(List<String> keywords) {
			this.keywords = keywords;
		}

		public CommentsListAdapter(Context context, ArrayList<NoticeComment> comments,String State) {
			super();
			mContext = context;
			this.comments = comments;
			this.mState=State;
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

		@SuppressLint("ViewHolder") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their holder in the view tag and are rebound here to the comment
			// at this position.
			if (convertView != null) {
				Holder holder = (Holder) convertView.getTag();
				NoticeComment comment = comments.get(position);
				holder.comment = comment;
				holder.sender.setText(comment.getSenderName());
				holder.time.setText(StringUtils.friendly_time3(comment.getTime()));
				Spannable span = SmileUtils.getSmiledText2(mContext, WordCensorUtil.wordCensor(keywords, comment.getContent()));
				holder.content.setText(span, BufferType.SPANNABLE);
				// When ignoreTarget holds, the reply target name and the address text are hidden
				// but keep their space.
				if(comment.ignoreTarget()){
					holder.target.setVisibility(View.INVISIBLE);
					holder.address.setVisibility(View.INVISIBLE);
				}else{
					holder.target.setVisibility(View.VISIBLE);
					holder.target.setText(comment.getTargetName());
					holder.address.setVisibility(View.VISIBLE);
				}
				String url=comment.getSenderPortrait();
				ImageLoader.getInstance().displayImage(url, holder.portrait, GroupApplication.defaultUserOptions);
				return convertView;
			}else{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View contentView = inflater.inflate(R.layout.notice_comment, null);
				TextView commentTime = (TextView) contentView.findViewById(R.id.tvGrow_comment_time);
				TextView commentSender = (TextView) contentView.findViewById(R.id.tvReply_sender);
				TextView replyTarget = (TextView) contentView.findViewById(R.id.tvReplyTarget);
				TextView commentContent = (TextView) contentView.findViewById(R.id.tvGrow_comment_content);
				TextView addressView = (TextView) contentView.findViewById(R.id.tv_adress);
				ImageView portrait = (ImageView) contentView.findViewById(R.id.reply_photo);
				Holder holder = new Holder();
				holder.content = commentContent;
				holder.time = commentTime;
				holder.address = addressView;
				holder.sender = commentSender;
				holder.target = replyTarget;
				holder.portrait = portrait;
				// Rows inflated for the placeholder adapter are invisible; all others are visible.
				if(mState!=null){
					contentView.setVisibility(View.INVISIBLE);	
				}else{
					contentView.setVisibility(View.VISIBLE);	
				}
				// The holder is stored on the sender view so the click handler reads
				// holder.comment at click time. That is the comment the row currently shows, even
				// after recycling.
				commentSender.setTag(holder);
				commentSender.setOnClickListener(new View.OnClickListener() {
					
				
					@Override
					public void onClick(View v) {
						Holder holder = (Holder) v.getTag();
						NoticeComment comment = holder.comment;
						SchoolNoticeDetail schoolClassNoticeDetail =(SchoolNoticeDetail ) mContext;
						// Builds a reply draft in mComment aimed at the tapped comment's sender
						// and tied to the current notice.
						mComment = new NoticeComment();
				    	mComment.setTarget(comment.getSender());
				    	mComment.setTargetName(comment.getSenderName());
				    	mComment.setNotice(mDetail);
					
					}
				});
				
				replyTarget.setTag(holder);
				
				NoticeComment comment = comments.get(position);
				holder.comment = comment;
				holder.sender.setText(comment.getSenderName());
				holder.time.setText(StringUtils.friendly_time3(comment.getTime()));
				Spannable span = SmileUtils.getSmiledText2(mContext, WordCensorUtil.wordCensor(keywords, comment.getContent()));
				holder.content.setText(span, BufferType.SPANNABLE);
				if(comment.ignoreTarget()){
					holder.target.setVisibility(View.INVISIBLE);
					holder.address.setVisibility(View.INVISIBLE);
				}else{
					holder.target.setVisibility(View.VISIBLE);
					holder.target.setText(comment.getTargetName());
					holder.address.setVisibility(View.VISIBLE);
				}
				String url=comment.getSenderPortrait();
				ImageLoader.getInstance().displayImage(url, holder.portrait, GroupApplication.defaultUserOptions);
				contentView.setTag(holder);
				
				return contentView;
			}

		}
		//付值的holder
		class Holder {
			
			/**
			 * Views of one comment row plus the comment last bound to it, shared by the row tag
			 * and the sender's click handler.
			 */
			TextView time;
			TextView content;
			TextView sender;
			TextView target;
			NoticeComment comment;
			TextView address;
			ImageView portrait;
		}

	}
	/**
	 * The page counter restarts at 2 on every refresh, so the first request triggered by scrolling
	 * asks for page 2.
	 */
	private void resetPage(){
		mPage = 2;
	}
	private int mPage = 2;
	/**
	 * Grid adapter over the notice's images. It keeps the notice so the image click listener can
	 * get the full image list back from it.
	 */
	@SuppressLint("InflateParams") private class ImagesGridAdapter extends BaseAdapter{
		Context mContext;
		ArrayList<ImageInfo> mImages;
		ClassNotice mDetail;
		final int ITEM_TYPE_ONE_ITEM = 0;
		final int ITEM_TYPE_ITEM = 1;
		
		public ImagesGridAdapter(Context context, ClassNotice detail) {
			super();
			mContext = context;
			mImages = detail.getImgs();
			mDetail = detail;
		}
		
		/**
		 * Two view types keep recycled cells from mixing the tall single-image layout with the
		 * regular one. Type 0 is used only when the notice has exactly one image, so every cell in
		 * a grid shares one type.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mImages.size()==1?ITEM_TYPE_ONE_ITEM:ITEM_TYPE_ITEM;
		}
		
		public void setDetail(ClassNotice detail){
			mDetail = detail;
			mImages = mDetail.getImgs();
		}
		
		public ClassNotice getDetail() {
			return mDetail;
		}
		@Override
		public int getCount() {
			return mImages.size();
		}
		public void setImages(ArrayList<ImageInfo> images) {
			this.mImages = images;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				if(getItemViewType(position)==ITEM_TYPE_ONE_ITEM){
					//如果只有一张图片，就用加高的布局
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_one_item_img, null);
				}else{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_item_img, null);
				}
				
				Holder holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			}
			Holder holder = (Holder) convertView.getTag();
			String url = mImages.get(position).getThumbUrl();
			
			// Loading is skipped when the cell already holds this URL, so rebinding the same cell
			// does not restart its image load. A null URL also skips loading.
			if(url!=null&&!url.equals(holder.url)){
				ImageLoader.getInstance().displayImage(url, holder.icon, GroupApplication.defaultOptions);
				holder.url = url;
			}
			
			return convertView;
		}

		class Holder{
			ImageView icon;
			String url;
		}
	}
	
	/**
	 * showLoading, showError and showContent each leave exactly one of the three panels visible.
	 */
	private void showLoading(){
		rlContent.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
	}
	private void showError(){
		rlContent.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
	}
	private void showContent(){
		rlContent.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
	}
}
