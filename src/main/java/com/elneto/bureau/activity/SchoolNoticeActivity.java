/*
 * Shows a school's notices in a pull-to-refresh list, with keyword search and page-by-page loading
 * as the user scrolls to the end. refresh resets paging and runs GetNewDataTask, which replaces
 * the contents of the shared mNotices list. Scrolling to the last row runs GetMoreDataTask, which
 * appends the next page and advances mPage. Both tasks fetch through ApiClient.getSchoolNotice
 * with schoolId and the current title filter, then update views on the UI thread.
 * ClassNoticeListViewAdapter draws each notice and opens the detail screen on tap, and
 * onActivityResult marks notices read or removes them when that screen reports back.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.elneto.bureau.bean.ClassNotice;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SchoolNoticeActivity extends BaseActivity {
	private static final String TAG = SchoolNoticeActivity.class.getSimpleName();
	PullToRefreshListView mprlNotice;
	/**
	 * The adapter is given this same list instance, and both tasks change it on the UI thread.
	 * Each change must be followed by notifyDataSetChanged on the adapter.
	 */
	List<ClassNotice> mNotices;
	ClassNoticeListViewAdapter mNoticeAdapter;
	/**
	 * Controls scroll-triggered paging. refresh sets it true. It turns false once a next-page
	 * request returns no rows, fails or has no array, after which scrolling to the end shows the
	 * finished footer instead of requesting again.
	 */
	private boolean isLoading = false;
	private ListView listView;
	private View finish_load;
	private View upLoading;
	private View pullUpfooterView;
	/**
	 * Search keyword sent with every request. The empty string loads the unfiltered list and also
	 * decides which empty placeholder handleResult shows.
	 */
	private String title = "";
	/**
	 * The last page merged into mNotices. After a refresh it is 1, so the first scroll fetch asks
	 * for page 2. If that page has notices, mPage becomes 2 and the next fetch asks for page 3.
	 */
	private int mPage = 1;
    GetNewDataTask mGetNewDataTask;
    private GetMoreDataTask getMoreDataTask;
	private TextView searchBtn;
	private EditText etSearch;
	private View no_class_notice;
	private View no_search_notice;
	/**
	 * 是否需要刷新界面
	 */
	private boolean needRefresh;
	private String schoolId;
	public static final int REQUEST_CODE_PUBLISH = 0x14;
	private static final int REQUEST_CODE_DETAIL = 10001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_class_notice);
		// Read once from the launching intent and sent with every request.
		schoolId = getIntent().getStringExtra("schoolId");
	    mNotices = new ArrayList<ClassNotice>();

		mprlNotice = (PullToRefreshListView) this.findViewById(R.id.school_list);
		no_class_notice = findViewById(R.id.no_class_notice);
		no_search_notice = findViewById(R.id.no_search_notice);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchBtn = (TextView) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						// 获取输入的检索名称
						title = etSearch.getText().toString()
								.trim();
						// Passing false keeps the list on screen while the filtered first page
						// loads in place.
						refresh(false);
					}
				});
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reacts only when the field becomes empty, so clearing the box drops the filter
				// and reloads. Typing alone does not search until the button is pressed.
				if (TextUtils.isEmpty(s)) {
					title = "";
					refresh(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
        listView = mprlNotice.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // Only pulling from the top is enabled. Further pages come from the scroll listener and
        // footer instead.
        mprlNotice.setMode(Mode.PULL_FROM_START);
		
		// 处理加载更多的view
        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        // Added as an unselectable footer and kept hidden until a next-page load starts or ends.
        // Its two children, a spinner row and a finished row, are switched by visibility.
        listView.addFooterView(pullUpfooterView, null, false);
        pullUpfooterView.setVisibility(View.GONE);
        
        listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling comes to rest with the final list position on screen.
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1){
	                if (isLoading) {
	                	pullUpfooterView.setVisibility(View.VISIBLE);
	                	finish_load.setVisibility(View.GONE);
	                	upLoading.setVisibility(View.VISIBLE);
	                    // A new task starts only if none exists or the previous one is no longer
	                    // running, so at most one next-page request runs at a time. A fresh
	                    // instance is needed because an AsyncTask can execute only once.
	                    if (getMoreDataTask == null) {
	                        getMoreDataTask = new GetMoreDataTask();
	                        getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                    } else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
	                    	getMoreDataTask = new GetMoreDataTask();
	                    	getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                    }
	                }
	            }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		String refresh_more = this.getString(R.string.refresh_more);
		mprlNotice.setRefreshingLabel(refresh_more, Mode.PULL_UP_TO_REFRESH);
		mprlNotice.setPullLabel("", Mode.PULL_UP_TO_REFRESH);
		mprlNotice.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pulling down reloads page one with the current title and keeps the list visible.
				refresh(false);
			}

		});
		mNoticeAdapter = new ClassNoticeListViewAdapter(this, mNotices);
		mprlNotice.setAdapter(mNoticeAdapter);
		mprlNotice.getRefreshableView().setOnTouchListener(
				new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
		// The first load passes true, so the full-screen loading view replaces the list until the
		// first result arrives.
		refresh(true);
	}
	
    /**
     * 刷新班级通知用
     */
    public void refresh(boolean refreshing) {
        isLoading = true;
        // Cancels a pending next-page request so a page from the old query is not appended after
        // the reset; a cancelled AsyncTask skips onPostExecute.
        if (getMoreDataTask != null) {
            getMoreDataTask.cancel(true);
            pullUpfooterView.setVisibility(View.GONE);
        }
        mPage = 1;
        mGetNewDataTask = new GetNewDataTask(refreshing);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    protected void onDestroy() {
        // Both tasks are cancelled so their onPostExecute does not touch the views of a destroyed
        // activity.
        if (mGetNewDataTask != null)
            mGetNewDataTask.cancel(true);

        if (getMoreDataTask != null) {
            getMoreDataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioAdapter.onPause();
    }

	/**
	 * 班级通知Adapter
	 */
	public class ClassNoticeListViewAdapter extends BaseAdapter {
		/**
		 * Click handlers cast this to SchoolNoticeActivity, so the adapter must be built with that
		 * activity as its context.
		 */
		private Context mContext;
		private List<ClassNotice> mNotices;
		/**
		 * Keeps the caller's list rather than a copy, so the activity's changes show after
		 * notifyDataSetChanged.
		 */
		public ClassNoticeListViewAdapter(Context c, List<ClassNotice> notices) {
			mContext = c;
			mNotices = notices;

		}
		@Override
		public int getCount() {
			return mNotices.size();
		}

		public List<ClassNotice> getNotices() {
			return mNotices;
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
		public View getView(int position, View convertView, final ViewGroup parent) {
			Holder holder;
			ClassNotice notice = mNotices.get(position);
			// Tells the later binding code whether the nested image adapter was just built with
			// this row's notice.
			boolean isNewConvertView = false;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_item_notice1, null);
				TextView className = (TextView) convertView.findViewById(R.id.school_class_name);
				TextView senderName = (TextView) convertView.findViewById(R.id.sender);
				TextView publishTime = (TextView) convertView.findViewById(R.id.publish_time);
				TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
				TextView note = (TextView) convertView.findViewById(R.id.note);
				ImageView classTypeIcon = (ImageView) convertView.findViewById(R.id.notice_type_class);
				ImageView parkTypeIcon = (ImageView) convertView.findViewById(R.id.notice_type_park);
				ImageView policyTypeIcon = (ImageView) convertView.findViewById(R.id.notice_type_policy);
				GridView imagesGrid = (GridView) convertView.findViewById(R.id.gvImages);
				GridView audioGrid = (GridView) convertView.findViewById(R.id.gvRadios);
				RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.grow_container);
				View readNumLayout = convertView.findViewById(R.id.readNumLayout);
				TextView read = (TextView) convertView.findViewById(R.id.read);
				TextView unread = (TextView) convertView.findViewById(R.id.unread);
				readNumLayout.setTag(holder);

				// Nested adapters are created once per inflated row with the notice at that
				// position. When a row is reused they are repointed further down instead of being
				// rebuilt.
				final ImagesGridAdapter imagesAdapter = new ImagesGridAdapter(mContext, notice);
				imagesGrid.setAdapter(imagesAdapter);
				imagesGrid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The notice is taken from the clicked grid's adapter at click time,
							// not from the captured one, because the row may since show another
							// notice. Request code 10002 is not REQUEST_CODE_DETAIL, so
							// onActivityResult leaves the list as it is after this launch.
							ImagesGridAdapter adapter = 
									(ImagesGridAdapter) ((GridView)parent).getAdapter();
							ClassNotice notice = adapter.getDetail();
							SchoolNoticeActivity a = (SchoolNoticeActivity) mContext;
							Intent intent = new Intent();
							intent.setClass(a, SchoolNoticeDetail.class);
							intent.putExtra("noticeId", notice.getId());
							intent.putExtra("name",notice.getName());
							a.startActivityForResult(intent, 10002);
					}
				});

				final AudioAdapter audioAdapter = new AudioAdapter(mContext, notice.getAudios());
				audioGrid.setAdapter(audioAdapter);

				holder.className = className;
				holder.title = title;
				holder.note = note;
				holder.imagesGrid = imagesGrid;
				holder.audioGrid = audioGrid;
				holder.publishTime = publishTime;
				holder.senderName = senderName;
				holder.container = container;
				holder.readNumLayout = readNumLayout;
				holder.unread = unread;
				holder.read = read;
				holder.classTypeIcon = classTypeIcon;
				holder.parkTypeIcon = parkTypeIcon;
				holder.policyTypeIcon = policyTypeIcon;
				convertView.setTag(holder);
				isNewConvertView = true;
			} else {
				// A reused row already has its holder and nested adapters, so only the data
				// binding below runs.
				holder = (Holder) convertView.getTag();
	
			}
	
			GroupApplication app = (GroupApplication) mContext.getApplicationContext();
			holder.position = position;
			holder.senderName.setText(notice.getSenderName());
			holder.publishTime.setText(StringUtils.classNoticeTime(notice.getTime()));
			holder.title.setText(notice.getTitle());
			
			// Type 1 shows the class icon, type 2 the park icon and any other value the policy
			// icon.
			if(notice.getNoticeType() == 1){
				holder.parkTypeIcon.setVisibility(View.INVISIBLE);
				holder.classTypeIcon.setVisibility(View.VISIBLE);
				holder.policyTypeIcon.setVisibility(View.INVISIBLE);
			}else if(notice.getNoticeType() == 2){
				holder.classTypeIcon.setVisibility(View.INVISIBLE);
				holder.parkTypeIcon.setVisibility(View.VISIBLE);
				holder.policyTypeIcon.setVisibility(View.INVISIBLE);
			}else{
				holder.classTypeIcon.setVisibility(View.INVISIBLE);
				holder.parkTypeIcon.setVisibility(View.INVISIBLE);
				holder.policyTypeIcon.setVisibility(View.VISIBLE);
			}
			holder.className.setText(notice.getName());
			holder.read.setText(notice.getNumRead()+"");
			holder.unread.setText(notice.getNumUnread()+"");
			// Read and unread counts are shown only when the notice needs confirming.
			if(notice.getReplyType() == ClassNotice.REPLY_TYPE_NEED_CONF){
				holder.readNumLayout.setVisibility(View.VISIBLE);
			}else{
				holder.readNumLayout.setVisibility(View.GONE);
			}
			
			holder.notice = notice;
			if (notice.getContent() != null) {
				Spannable span = SmileUtils.getSmiledText(mContext,
						notice.getContent());
				holder.note.setText(span);
			} else {
				holder.note.setText("");
			}
	
			// The listener reads the holder from the tag when clicked, so a reused row opens the
			// notice it currently shows.
			holder.container.setTag(holder);
			holder.container.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					SchoolNoticeActivity a = (SchoolNoticeActivity) mContext;
					Holder holder = (Holder) v.getTag();

					Intent intent = new Intent();
					intent.setClass(a, SchoolNoticeDetail.class);
					intent.putExtra("noticeId", holder.notice.getId());
					intent.putExtra("name",holder.notice.getName());
					a.startActivityForResult(intent, REQUEST_CODE_DETAIL);
				}
			});

			// Column width is 240dp for one image, 80dp for two, and otherwise 64dp, including no
			// images or three or more. Dp2Px converts that to pixels for the screen density.
			int width = DisplayUtils.Dp2Px(mContext, 64);

			
			int imgSize = notice.getImgs().size();
			if (imgSize == 1) {
				width = DisplayUtils.Dp2Px(mContext, 240);
			}
			if (imgSize == 2) {
				width = DisplayUtils.Dp2Px(mContext, 80);
			}
			holder.imagesGrid.setColumnWidth(width);
			// A new row's image adapter already holds this notice from its constructor. A reused
			// row's adapter must be repointed before it is notified.
			if (!isNewConvertView) {
				ImagesGridAdapter imagesAdapter = (ImagesGridAdapter) holder.imagesGrid.getAdapter();
				imagesAdapter.setDetail(notice);
				imagesAdapter.notifyDataSetChanged();
			}
	
			final AudioAdapter audioAdapter = (AudioAdapter) holder.audioGrid.getAdapter();

			// The audio adapter is repointed only when the notice has audio. Otherwise the grid is
			// hidden and still holds the previous notice's list.
			if (notice.getAudios().size() > 0) {
				holder.audioGrid.setVisibility(View.VISIBLE);
				audioAdapter.setDetail(notice.getAudios());
				audioAdapter.notifyDataSetChanged();
			} else {
				holder.audioGrid.setVisibility(View.GONE);
			}
			return convertView;
		}
	/**
	 * Opens ShowImage3 with the image list and the index to start from, passed under the two extra
	 * keys.
	 */
	private void startImagePagerActivity(int position, ArrayList<ImageInfo> images) {
		Intent intent = new Intent(mContext, ShowImage3.class);
		intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", images);
		intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
		mContext.startActivity(intent);
	}
	/**
	 * Shows at most one cell, the first image's thumbnail, and remembers the owning notice so the
	 * grid's click handler can find it.
	 */
	class ImagesGridAdapter extends BaseAdapter {
		Context mContext;

		ArrayList<ImageInfo> mImages;

		ClassNotice mDetail;

		public ImagesGridAdapter(Context c, ClassNotice detail) {
			mContext = c;
			mImages = detail.getImgs();
			mDetail = detail;
		}

		public void setDetail(ClassNotice detail) {
			mDetail = detail;
			mImages = mDetail.getImgs();
		}

		public ClassNotice getDetail() {
			return mDetail;
		}

		@Override
		public int getCount() {
			// Any non-empty list gives 1, so only position 0 is drawn. For example, a notice with
			// three images still shows one thumbnail.
			return mImages.size() == 0 ? 0 : 1;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_one_item_img, null);
				holder = new Holder();
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String thumbUrl = mImages.get(position).getThumbUrl();
			// Starts a load only when the URL differs from the one this cell last showed, so
			// rebinding the same notice does not restart the image.
			if (holder.thumbUrl == null || !holder.thumbUrl.equals(thumbUrl)) {
				ImageLoader.getInstance().displayImage(thumbUrl, holder.image, GroupApplication.defaultOptions);
				holder.thumbUrl = thumbUrl;
			}
			return convertView;
		}

		class Holder {
			ImageView image;
			String thumbUrl;
		}
	}

		/**
		 * Per-row view cache. It is stored as the tag of the row, of readNumLayout and of the
		 * container, and the container's click handler reads it from there.
		 */
		class Holder {
			ClassNotice notice;
			TextView className;
			TextView senderName;
			TextView title;
			TextView note;
			TextView publishTime;
			TextView unread, read;
			View readNumLayout;
			GridView imagesGrid;
			GridView audioGrid;
			RelativeLayout container;
			ImageView classTypeIcon;
			ImageView parkTypeIcon;
			ImageView policyTypeIcon;
			int position = -1;
		}
	}
	
	
	/**
	 * Loads page one and replaces the list. The refreshing flag chooses between the full-screen
	 * loading view and an in-place reload.
	 */
	private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
        

	    boolean refreshing;
	    
	    public GetNewDataTask(boolean refreshing) {
	        this.refreshing = refreshing;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        // 开始
	    	if(refreshing){
	    		// Hides the list and shows the full-screen loading view only for a first load or a
	    		// retry.
	    		mprlNotice.setVisibility(View.GONE);
	    		findViewById(R.id.getting).setVisibility(View.VISIBLE);
	    	}
	    }
	
	    @Override
	    protected Result doInBackground(Integer... params) {
	        return fetchFirstPage(params);
	    }

	    
	    
	    @Override
	    protected void onPostExecute(Result result) {
	    	handleResult(result);
	    }
		
		/**
		 * Runs on the UI thread. The list is cleared first, so a null result or a missing entity
		 * leaves it empty. The final steps then show the list, complete the pull gesture and hide
		 * the loading view in every case.
		 */
		protected void handleResult(Result result) {
			mNotices.clear();
	        if (result == null || result.entity == null) {
	        	
	        } else {
	            try {
	            	// With code "20005" the list stays empty, and the placeholder depends on the
	            	// search: no title gives no_class_notice, and a title gives no_search_notice.
	            	if(result.getCode().equals("20005")){
	            		mNoticeAdapter.notifyDataSetChanged();
						if(TextUtils.isEmpty(title)){
							no_search_notice.setVisibility(View.GONE);
							mprlNotice.setEmptyView(no_class_notice);
						}else{
							no_class_notice.setVisibility(View.GONE);
							mprlNotice.setEmptyView(no_search_notice);
						}
	            	}
	            	// Only code "20004" with a JSONArray entity fills the list. A parse exception
	            	// goes to the catch block, which shows the error view.
	            	if(result.getCode().equals("20004") && result.entity instanceof JSONArray){
		            	no_class_notice.setVisibility(View.GONE);
		                
		                JSONArray array = (JSONArray) result.entity;
		                List<ClassNotice> newNotices = ClassNotice.parse(array);
		                mNotices.addAll(newNotices);
		                mNoticeAdapter.notifyDataSetChanged();
		                
		                // An empty array under this code switches the placeholder to the search
		                // one, whatever the title is.
		                if (newNotices.size() == 0) {
		                	mprlNotice.setEmptyView(no_search_notice);
						}
					}
	            } catch (Exception e) {
	            	showError();
	                e.printStackTrace();
	            }
	        }
	        
	        mprlNotice.setVisibility(View.VISIBLE);
            mprlNotice.onRefreshComplete();
            if(findViewById(R.id.getting).getVisibility()==View.VISIBLE){
            	findViewById(R.id.getting).setVisibility(View.GONE);
            }
            mNoticeAdapter.notifyDataSetChanged();
	    };
	    
	    @Override
	    protected void onProgressUpdate(Object... values) {
	        // doInBackground cannot touch views, so a failure is passed here through
	        // publishProgress and the error view is shown on the UI thread.
	        if (values != null && values.length > 0 &&  values[0] instanceof Exception) {
	            ((Exception)values[0]).printStackTrace();
	            showError();
	        }
	    }

	    protected Result fetchFirstPage(Integer ... arg) {
	    	Result result = null;
            try {
            	// refresh resets paging on the UI thread before this request, so the next-page
            	// fetch after a refresh asks for page 2.
                result = ApiClient.getSchoolNotice(getApp(), schoolId, title, 1);
            } catch (Exception e) {
                // Publishing the exception shows the error view. The task still returns null,
                // which handleResult treats as an empty list.
                publishProgress(e);
                e.printStackTrace();
            }
	        return result;
	    }

	    /**
	     * The reload button's listener is set again on each error. It hides the error view and
	     * retries with the full-screen loading view.
	     */
	    private void showError() {
	        mprlNotice.setVisibility(View.GONE);
	    	findViewById(R.id.getting).setVisibility(View.GONE);
	        findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
	        
	        findViewById(R.id.webview_error).findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
			        findViewById(R.id.webview_error).setVisibility(View.GONE);
					refresh(true);
				}
			});
	    }
	    
	}
	
	/**
	 * Fetches the page after mPage and appends it to the shared list.
	 */
	private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return fetchNextPage(params);

		}

		@Override
		protected void onPostExecute(Result result) {
			handleMoreResult(result);
		}

		protected void handleMoreResult(Result result) {
			// A null result or a non-array entity ends paging. isLoading turns false and the
			// footer shows its finished row, so one failed request stops paging until the next
			// refresh.
			if (result == null || !(result.entity instanceof JSONArray)) {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			} else {
				JSONArray array = (JSONArray) result.entity;
				if (array != null) {
					try {
						if (array.length() > 0) {
							mNotices.addAll(ClassNotice.parse(array));
							// mPage advances only when the page brought notices, so an empty page
							// is asked for again only after a refresh.
							mPage++;
							mNoticeAdapter.notifyDataSetChanged();
							isLoading = true;
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							// On success the footer is hidden again. It reappears with the spinner
							// on the next scroll to the end.
							pullUpfooterView.setVisibility(View.GONE);
						} else {
							isLoading = false;
							finish_load.setVisibility(View.VISIBLE);
							upLoading.setVisibility(View.GONE);
							pullUpfooterView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						isLoading = false;
						finish_load.setVisibility(View.VISIBLE);
						upLoading.setVisibility(View.GONE);
						pullUpfooterView.setVisibility(View.VISIBLE);
						e.printStackTrace();
					}
				}
			}
			mprlNotice.onRefreshComplete();
		}

		protected Result fetchNextPage(Integer... arg) {
			Result result = null;

			try {
				// Asks for the page after the last one merged, with the current title. An
				// exception gives null, which handleMoreResult treats as the end of the data.
				result = ApiClient.getSchoolNotice(getApp(), schoolId, title, mPage + 1);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

	}
	   @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Handles only OK results from launches with REQUEST_CODE_DETAIL. When either flag is
	        // set, data is read for an "id" extra.
	        if (RESULT_OK == resultCode && REQUEST_CODE_DETAIL == requestCode) {
	          boolean isRead = data.getBooleanExtra("isRead", false);
	          boolean isRemove = data.getBooleanExtra("remove", false);
	          if (isRead) {
	              // Every notice whose id matches is marked read, then the rows are redrawn.
	              for(ClassNotice notice : mNotices) {
                    if (data.getStringExtra("id").equals(notice.getId())) {
                      notice.setRead(true);
                    }
                }
	              mNoticeAdapter.notifyDataSetChanged();
	          }
	          if (isRemove) {
                needRefresh = true;
                ClassNotice isCurrentNotice = null;
                // The loop keeps the last matching notice, so only that one is removed.
                for(ClassNotice notice : mNotices) {
                  if (data.getStringExtra("id").equals(notice.getId())) {
                    isCurrentNotice = notice;
                  }
                }
                if (isCurrentNotice != null) {
                  mNotices.remove(isCurrentNotice);
                }
                mNoticeAdapter.notifyDataSetChanged();
              }
	      } else if (REQUEST_CODE_PUBLISH == requestCode && RESULT_OK == resultCode) {
            // After a successful publish, the list reloads from page one with the full-screen
            // loading view.
            needRefresh = true;
            refresh(true);
          }
	    }
	   
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // The back key finishes the activity through back, and super still receives the event
	        // afterwards.
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	                back(null);
	                break;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	    

	   private void hideKeyboard() {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			// Uses the window token of the view that currently has focus, and HIDE_NOT_ALWAYS as
			// the flag.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	   
	   /**
	    * The View parameter fits the click-handler signature, and onKeyDown passes null.
	    */
	   public void back(View view) {
	        finish();
	    }
	   
}
