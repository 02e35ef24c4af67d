/*
 * Shows a paged list of cook book entries from ApiClient: pulling down reloads page 1, and
 * stopping a scroll at the bottom fetches the next page. GetCooksTask replaces the shared cooks
 * list and resets page to 1. GetMoreCooksTask appends page + 1 and advances page only when that
 * page had entries. Both set isLoading, which decides whether a bottom scroll may start another
 * fetch. CookAdapter draws each entry from that same list, and its popup starts LikeTask, which
 * changes the like data of the tapped entry in place and redraws. Failed fetches switch to an
 * error layout whose reload button starts a new first-page fetch.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.CookBook;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.LikeInfo;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.utils.SmileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class CookBookActivity extends BaseActivity{
	
	/**
	 * The inner ListView of cook_list; the footer and scroll listener hang on it, and the error
	 * view hides it.
	 */
	private ListView listView;
	// 滑动刷新
	private PullToRefreshListView cook_list;
	private LinearLayout no_cooklist;
	/**
	 * Both task fields are kept so onDestroy can cancel them and the scroll listener can see
	 * whether a next-page fetch is still running.
	 */
	private GetCooksTask getCooksTask;
	private GetMoreCooksTask getMoreCooksTask;
	private LinearLayout llError;
	private RelativeLayout rlGetting;
	private CookAdapter adapter;
    private View pullUpfooterView;
    private View finish_load;
    private View upLoading;
    /**
     * Number of the last page merged into cooks; each full reload sets it to 1, and only a
     * non-empty next page increments it.
     */
    private int page;
    /**
     * The same list instance the adapter reads, also changed by the tasks and LikeTask; every
     * change is followed by notifyDataSetChanged.
     */
    private List<CookBook> cooks;
	/**
	 * While true, reaching the bottom starts a next-page fetch; GetCooksTask sets it true, and
	 * GetMoreCooksTask sets it false on an empty, failed or unparsable page, which stops bottom
	 * fetches until the next full reload.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cook);
		// findViews must run first, because initView uses the views it looks up.
		findViews();
		initView();
	}
	
    private void findViews() {
		cook_list = (PullToRefreshListView) findViewById(R.id.cook_list);
		llError = (LinearLayout) findViewById(R.id.webview_error);
		no_cooklist = (LinearLayout) findViewById(R.id.no_cooklist);
		rlGetting = (RelativeLayout) findViewById(R.id.is_getting);
	}
	
	@Override
	protected void onDestroy() {
		// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so no view of
		// this destroyed screen is touched afterwards.
		if (getCooksTask != null) {
			getCooksTask.cancel(true);
		}
		if (getMoreCooksTask != null) {
			getMoreCooksTask.cancel(true);
		}
		super.onDestroy();
	}

	private void initView() {
		cooks = new ArrayList<CookBook>();
		listView = cook_list.getRefreshableView();
		// setOverScrollMode exists only from API level 9.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// Only the pull-from-top gesture is enabled; later pages come from the scroll listener
		// below instead of a pull-up gesture.
		cook_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The footer is inflated once and stays hidden until a bottom fetch; its two children,
		// finish_load and upLoading, are toggled to show either the end-of-list state or the
		// loading state.
		pullUpfooterView = inflater.inflate(R.layout.xlistview_footer, null);
		// 载入完成布局
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		// 载入中布局
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		// Added before the adapter is set at the end of this method, which older ListView versions
		// require for footer views.
		listView.addFooterView(pullUpfooterView);
		pullUpfooterView.setVisibility(View.GONE);
		// 上拉加载监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling has stopped and the last row, which is the footer, is
				// visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
					if (isLoading) {
						pullUpfooterView.setVisibility(View.VISIBLE);
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						// A new task object is made each time because an AsyncTask can execute
						// only once; a task still RUNNING blocks a second request, so repeated
						// bottom scrolls during a fetch don't ask for the same page twice.
						if (getMoreCooksTask == null) {
							getMoreCooksTask = new GetMoreCooksTask();
							getMoreCooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else if (getMoreCooksTask.getStatus() != AsyncTask.Status.RUNNING) {
							getMoreCooksTask = new GetMoreCooksTask();						
							getMoreCooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		cook_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// false keeps the current views on screen; the pull indicator itself is ended by
				// onRefreshComplete in onPostExecute.
				getCooksTask = new GetCooksTask(false);
				getCooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		adapter = new CookAdapter(this, cooks);
		cook_list.setAdapter(adapter);
		// The first load shows the loading layout, unlike refresh and reload.
		getCooksTask = new GetCooksTask(true);
		getCooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void back(View v) {
		finish();
	}
	
	/**
	 * mCooks is the activity's cooks list, so task changes appear after notifyDataSetChanged;
	 * popupWindow holds the most recently built popup so its listeners can dismiss it.
	 */
	class CookAdapter extends BaseAdapter {
		Context mContext;
		List<CookBook> mCooks;
		ImagesGridAdapter imgAdapter;
		private PopupWindow popupWindow;

		public CookAdapter(Context context, List<CookBook> data) {
			mContext = context;
			mCooks = data;
		}

		@Override
		public int getCount() {
			return mCooks.size();
		}

		@Override
		public Object getItem(int position) {
			return mCooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// View lookups happen once per inflated row; recycled rows take their Holder back from
			// the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_cook, null);
				holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.rlDate);
				holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
				holder.weekText = (TextView) convertView.findViewById(R.id.tvWeek);
				holder.breakfastIcon = (ImageView) convertView.findViewById(R.id.ivBreakfast);
				holder.morningIcon = (ImageView) convertView.findViewById(R.id.ivMorning);
				holder.lunchIcon = (ImageView) convertView.findViewById(R.id.ivLunch);
				holder.noonIcon = (ImageView) convertView.findViewById(R.id.ivNoon);
				holder.dinnerIcon = (ImageView) convertView.findViewById(R.id.ivDinner);
				holder.contentText = (TextView) convertView.findViewById(R.id.tvContent);
				holder.publishTimeText = (TextView) convertView.findViewById(R.id.tvPublishTime);
				holder.moreButton = (ImageView) convertView.findViewById(R.id.ivButton);
				holder.photoGrid = (GridView) convertView.findViewById(R.id.gvCookPhotos);
				holder.likeLayout = (LinearLayout) convertView.findViewById(R.id.ll_like);
				holder.likeNameText = (TextView) convertView.findViewById(R.id.like_name);
				holder.schoolText = (TextView) convertView.findViewById(R.id.tvSchool);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final CookBook cookBook = mCooks.get(position);
			String cookTime = cookBook.getCtime();
			// On a parse failure date stays null, so the calendar keeps the current time for the
			// week and month label while the publish date below is blank.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				date = sdf.parse(cookTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			int month, year, week;
			String weekStr = "";
			Calendar calendar = Calendar.getInstance();
			if (date != null) {
				calendar.setTime(date);
			}
			// Week of month follows the default locale's calendar rules; a value outside 1 to 5,
			// such as 6 in a month spanning six calendar weeks, leaves the label empty.
			week = calendar.get(Calendar.WEEK_OF_MONTH);
			year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so 0 becomes 1; the label then reads year, a dot and
			// the unpadded month, e.g. ".3" for the third month.
			month = calendar.get(Calendar.MONTH) + 1;
			switch (week) {
			case 1:
				weekStr = "第一周";
				break;
			case 2:
				weekStr = "第二周";
				break;
			case 3:
				weekStr = "第三周";
				break;
			case 4:
				weekStr = "第四周";
				break;
			case 5:
				weekStr = "第五周";
				break;
			}
			// Colors come from the entry's own week field, not the parsed date; a value outside 0
			// to 7 sets nothing here, so a reused row keeps whatever colors it had.
			if (cookBook.getWeek() == 0) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_week3);
				holder.weekText.setTextColor(getResources().getColor(R.color.week));
				holder.dateText.setTextColor(getResources().getColor(R.color.week));
			} else if (cookBook.getWeek() == 1) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_mon3);
				holder.weekText.setTextColor(getResources().getColor(R.color.mon));
				holder.dateText.setTextColor(getResources().getColor(R.color.mon));
			} else if (cookBook.getWeek() == 2) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_tue3);
				holder.weekText.setTextColor(getResources().getColor(R.color.tue));
				holder.dateText.setTextColor(getResources().getColor(R.color.tue));
			} else if (cookBook.getWeek() == 3) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_wed3);
				holder.weekText.setTextColor(getResources().getColor(R.color.wed));
				holder.dateText.setTextColor(getResources().getColor(R.color.wed));
			} else if (cookBook.getWeek() == 4) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_thu3);
				holder.weekText.setTextColor(getResources().getColor(R.color.thu));
				holder.dateText.setTextColor(getResources().getColor(R.color.thu));
			} else if (cookBook.getWeek() == 5) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_fri3);
				holder.weekText.setTextColor(getResources().getColor(R.color.fri));
				holder.dateText.setTextColor(getResources().getColor(R.color.fri));
			} else if (cookBook.getWeek() == 6) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_sat3);
				holder.weekText.setTextColor(getResources().getColor(R.color.sat));
				holder.dateText.setTextColor(getResources().getColor(R.color.sat));
			} else if (cookBook.getWeek() == 7) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_sun3);
				holder.weekText.setTextColor(getResources().getColor(R.color.sun));
				holder.dateText.setTextColor(getResources().getColor(R.color.sun));
			}
			holder.weekText.setText(weekStr);
			holder.dateText.setText(year + "." + month);
			holder.schoolText.setText(cookBook.getSchoolName());
			// Each digit 1 to 5 found anywhere in type switches on one icon; a type containing "1"
			// and "3" shows breakfast and dinner. Every icon is set both ways because rows are
			// reused.
			String type = cookBook.getType();
			if (type.contains("1")) { //早餐
				holder.breakfastIcon.setVisibility(View.VISIBLE);
			} else {
				holder.breakfastIcon.setVisibility(View.GONE);
			}
			if (type.contains("2")) { //午餐
				holder.lunchIcon.setVisibility(View.VISIBLE);
			} else {
				holder.lunchIcon.setVisibility(View.GONE);
			}
			if (type.contains("3")) { //晚餐
				holder.dinnerIcon.setVisibility(View.VISIBLE);
			} else {
				holder.dinnerIcon.setVisibility(View.GONE);
			}
			if (type.contains("4")) {//分别对应图标出现的位置
				holder.morningIcon.setVisibility(View.VISIBLE);
			} else {
				holder.morningIcon.setVisibility(View.GONE);
			}
			if (type.contains("5")) {
				holder.noonIcon.setVisibility(View.VISIBLE);
			} else {
				holder.noonIcon.setVisibility(View.GONE);
			}	
			// Null content shows as empty text; otherwise SmileUtils turns the content into a
			// Spannable.
			if (cookBook.getContent() != null) {
				Spannable span = SmileUtils.getSmiledText(mContext, cookBook.getContent());
				holder.contentText.setText(span);
			} else {
				holder.contentText.setText("");
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
			// The publish date is reformatted with zero padding, or left blank when parsing
			// failed.
			String dateStr = date != null ? sdf2.format(date) : "";
			holder.publishTimeText.setText(dateStr + " 发布");
			// A new grid adapter is made on every bind; the field keeps only the latest one.
			imgAdapter = new ImagesGridAdapter(mContext, cookBook.getCookImages());
			holder.photoGrid.setAdapter(imgAdapter);
			// The grid's click position is the image index handed to the pager.
			holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					startImagePagerActivity(position, cookBook.getCookImages());
				}
			});
			// Names are joined with a comma only between them, e.g. "A,B", then colored via
			// Html.fromHtml and followed by the count. The count comes from getLikeCount, not the
			// size of the name list.
			if (cookBook.getLikeCount() > 0) {//点赞人数
				holder.likeLayout.setVisibility(View.VISIBLE);
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cookBook.getLikeInfos().size(); i++) {
					if (i == cookBook.getLikeInfos().size() - 1) {
						buffer.append(cookBook.getLikeInfos().get(i).getName());
					} else {
						buffer.append(cookBook.getLikeInfos().get(i).getName() + ",");
					}
				}
				String likeStr = String.format("<font color='#4DD0C8'>%s</font> " + cookBook.getLikeCount()
						+ "人点赞", buffer.toString());
				holder.likeNameText.setText(Html.fromHtml(likeStr));
			} else {
				holder.likeLayout.setVisibility(View.GONE);
			}
			// A new popup is built on every tap; the negative offsets of 100dp and 30dp move it
			// left of and up from the spot just below the button.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Holder h = (Holder) v.getTag();
					getPopupWindow(v, cookBook, position);
					int offset = DisplayUtils.Dp2Px(mContext, 100);
					int off = DisplayUtils.Dp2Px(mContext, 30);
					popupWindow.showAsDropDown(v, -offset, -off);
				}
			});
			return convertView;
		}

		/**
		 * Sends the full image list, the tapped index and "cook" as the source; mContext is cast
		 * to Activity, which holds because the adapter is built with this activity.
		 */
		private void startImagePagerActivity(int position, ArrayList<ImageInfo> images) {
			Intent intent = new Intent(mContext, ShowImage3.class);
			intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", images);
			intent.putExtra("from", "cook");
			intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
			((Activity) mContext).startActivity(intent);
		}

		/**
		 * Ends by building a fresh popup through initPopuptWindow, which replaces the field.
		 */
		private void getPopupWindow(View view, CookBook cookBook,int position) {
			popupWindow = null;
			if (popupWindow != null) {
				popupWindow.dismiss();
				return;
			} else {
				initPopuptWindow(view, cookBook, position);
	
			}
	
		}
		
		/**
		 * Shows the teacher button set when the current user published the entry, the parent set
		 * otherwise. Both sets start in the like state and switch to cancel when the user's id is
		 * among the entry's likers. Each button dismisses the popup and starts LikeTask with 1 to
		 * like or 0 to cancel, plus the row position.
		 */
		protected void initPopuptWindow(View view, final CookBook cookBook,
				final int position) {
			View popupWindow_view = LayoutInflater.from(mContext).inflate(
					R.layout.pop_cooks, null);
			ImageView like = (ImageView) popupWindow_view
					.findViewById(R.id.ivLike);
			ImageView delete = (ImageView) popupWindow_view
					.findViewById(R.id.ivDelete);
			ImageView likeParent = (ImageView) popupWindow_view
					.findViewById(R.id.ivParentLike);
			ImageView cancel = (ImageView) popupWindow_view
					.findViewById(R.id.ivCancel);
			ImageView parentCancel = (ImageView) popupWindow_view
					.findViewById(R.id.ivParentCancel);
			LinearLayout parentLayout = (LinearLayout) popupWindow_view
					.findViewById(R.id.llParent);
			LinearLayout teacherLayout = (LinearLayout) popupWindow_view
					.findViewById(R.id.llTeacher);
			// The focusable flag lets the popup take key input, so the back key closes it.
			popupWindow = new PopupWindow(popupWindow_view,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			if (getCurrentUser().getUserId().equals(cookBook.getPublishId())) {
				teacherLayout.setVisibility(View.VISIBLE);
				parentLayout.setVisibility(View.GONE);
			} else {
				teacherLayout.setVisibility(View.GONE);
				parentLayout.setVisibility(View.VISIBLE);
			}
			like.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.GONE);
			likeParent.setVisibility(View.VISIBLE);
			parentCancel.setVisibility(View.GONE);
			// There is no early exit; a match on any liker switches both sets to the cancel state.
			for (int i = 0; i < cookBook.getLikeInfos().size(); i++) {
				if (cookBook.getLikeInfos().get(i).getLikeId()
						.equals(getCurrentUser().getUserId())) {
					like.setVisibility(View.GONE);
					cancel.setVisibility(View.VISIBLE);
					likeParent.setVisibility(View.GONE);
					parentCancel.setVisibility(View.VISIBLE);
				}
			}
			popupWindow.setAnimationStyle(R.style.AnimationFade);
			// 触摸弹窗内容时关闭弹窗
			popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
					return false;
				}
			});
			// 初始化点赞按钮
			like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The row changes only after the server replies in LikeTask, not on the tap
					// itself.
					popupWindow.dismiss();
					new LikeTask(cookBook.getCookId(), 1, position)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
				}
			}); 
			// 初始化点赞按钮
			likeParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
					new LikeTask(cookBook.getCookId(), 1, position)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			// 取消点赞按钮
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
					new LikeTask(cookBook.getCookId(), 0, position)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			// 取消点赞按钮
			parentCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
					new LikeTask(cookBook.getCookId(), 0, position)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
	
		class Holder {
			private RelativeLayout dateLayout;
			private TextView dateText;
			private TextView weekText;
			private ImageView breakfastIcon;
			private ImageView morningIcon;
			private ImageView lunchIcon;
			private ImageView noonIcon;
			private ImageView dinnerIcon;
			private TextView contentText;
			private TextView publishTimeText;
			private ImageView moreButton;
			private GridView photoGrid;
			private LinearLayout likeLayout;
			private TextView likeNameText;
			private TextView schoolText;
		}
	}

	/**
	 * Full reload of page 1; showLoading chooses whether the loading layout is shown while it
	 * runs.
	 */
	public class GetCooksTask extends AsyncTask<String, Void, Result> {
		private boolean showLoading;
		public GetCooksTask(boolean showLoading) {
			this.showLoading = showLoading;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the fetch, so a reload enables bottom fetches again, and the next
			// GetMoreCooksTask asks for page 2; doInBackground reads page.
			isLoading = true;
			page = 1;
			if (showLoading) {
				rlGetting.setVisibility(View.VISIBLE);
				llError.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				// Any exception leaves result null, which leads to the error view.
				result = ApiClient.getCookList(getApp(), page);
			} catch (Exception e) {
				e.printStackTrace();			
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			if ((result != null) && (result.entity != null))
			{
				// The entity is read as a list only for this result code; any other code clears
				// the list and shows the error view.
				if (result.getCode().equals("38006")) {
					try {
						rlGetting.setVisibility(View.GONE);
						llError.setVisibility(View.GONE);
						// Cleared before addAll so a refresh replaces the entries rather than
						// appending to them.
						cooks.clear();
						JSONArray array = (JSONArray) result.entity;
						cooks.addAll(CookBook.parse(array));
						// An empty first page hides the list and shows the no-entries layout.
						if (cooks.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							no_cooklist.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							no_cooklist.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						cooks.clear();
						adapter.notifyDataSetChanged();
						setErrorView();
					}
				} else {
					cooks.clear();
					adapter.notifyDataSetChanged();
					setErrorView();
				}
			} else {
				setErrorView();
			}
			// Ends the pull indicator on every path, including the first load.
			cook_list.onRefreshComplete();
		}
	}
	
	/**
	 * Asks for page + 1 and increments page only after a non-empty reply, so a failed fetch asks
	 * for the same page next time. With page 1 loaded it asks for page 2; ten entries make page 2,
	 * while zero entries keep page 1 and set isLoading false.
	 */
	public class GetMoreCooksTask extends AsyncTask<String, Void, Result> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				result = ApiClient.getCookList(getApp(), page + 1);
			} catch (Exception e) {
				e.printStackTrace();			
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			if ((result != null) && (result.entity != null)) {
				if (result.getCode().equals("38006")) {
					try {
						JSONArray array = (JSONArray) result.entity;
						int len = array.length();
						if (len > 0) {
							page++;
							cooks.addAll(CookBook.parse(array));
							adapter.notifyDataSetChanged();
							// The footer is hidden again and bottom fetches stay allowed.
							isLoading = true;
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							pullUpfooterView.setVisibility(View.GONE);
						} else {
							// An empty page shows the finish_load footer and stops bottom fetches
							// until a full reload.
							isLoading = false;
							finish_load.setVisibility(View.VISIBLE);
							upLoading.setVisibility(View.GONE);
							pullUpfooterView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						isLoading = false;
						finish_load.setVisibility(View.VISIBLE);
						upLoading.setVisibility(View.GONE);
						pullUpfooterView.setVisibility(View.VISIBLE);
						// setErrorView hides the list, though cooks keeps the entries already
						// loaded.
						setErrorView();
					}
				} else {
					isLoading = false;
					finish_load.setVisibility(View.VISIBLE);
					upLoading.setVisibility(View.GONE);
					pullUpfooterView.setVisibility(View.VISIBLE);
					setErrorView();
				}
			} else {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
				setErrorView();
			}
			cook_list.onRefreshComplete();
		}
	}
	
	/**
	 * The reload listener is set again on each call. A successful reload hides the error layout
	 * and makes the list visible again in GetCooksTask.
	 */
	private void setErrorView() {
		listView.setVisibility(View.GONE);
		rlGetting.setVisibility(View.GONE);
		llError.setVisibility(View.VISIBLE);
		llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCooksTask = new GetCooksTask(false);
				getCooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	/**
	 * mImages is the entry's own image list; getItem returns the position, and getItemId returns 0
	 * for every item.
	 */
	class ImagesGridAdapter extends BaseAdapter {
		Context mContext;
		List<ImageInfo> mImages;

		public ImagesGridAdapter(Context context, List<ImageInfo> images) {
			mContext = context;
			mImages = images;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		/**
		 * Only swaps the list; the caller must call notifyDataSetChanged for the grid to redraw.
		 */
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
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_item_img, null);
				Holder holder = new Holder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			}
			Holder holder = (Holder) convertView.getTag();
			final String url = mImages.get(position).getUrl();
			// Holder remembers the last URL bound, so a reused cell with the same URL skips
			// reloading. For an invalid URL, a pending load for this ImageView is cancelled so a
			// late result can't cover the placeholder.
			if ((holder.imageUrl == null) || (!(holder.imageUrl.equals(url)))) {
				if (URLUtil.isValidUrl(url)) {
					ImageLoader.getInstance().displayImage(url, holder.imageView, GroupApplication.defaultOptions);
				} else {
					ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
					holder.imageView.setImageResource(R.drawable.no_img);
				}
				holder.imageUrl = url;
			}
			return convertView;
		}

		class Holder {
			ImageView imageView;
			String imageUrl;
		}
	}
	
	/**
	 * likeAction is 1 to like and 0 to cancel, as the popup passes it; cookPosition indexes cooks
	 * at tap time and is applied once the reply arrives.
	 */
	private class LikeTask extends AsyncTask<String, Void, Result> {
		private String cookId;
		private int likeAction;
		private int cookPosition;
		
		public LikeTask(String cookId,int likeAction,int cookPosition) {
			this.cookId=cookId;
			this.likeAction=likeAction;
			this.cookPosition=cookPosition;	
		}
		
		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				result = ApiClient.likeCook(getApp(),cookId,likeAction);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			onLikeResult(result);
		}

		protected void onLikeResult(Result result) {
			// The local entry changes only for this result code; otherwise a network-error toast
			// is shown and nothing changes. A like adds the current user's id and name and raises
			// the count, e.g. 3 to 4; a cancel removes the likers whose id matches and lowers it
			// by one.
			if (result!=null&&result.getCode().equals("16004")) {
				int likeCount = cooks.get(cookPosition).getLikeCount();
				if ((likeAction == 1)) {
					LikeInfo liker = new LikeInfo();
					liker.setId(getCurrentUser().getUserId());
					liker.setName(getCurrentUser().getName());
					cooks.get(cookPosition).getLikeInfos().add(liker);
					cooks.get(cookPosition).setLikeCount(likeCount + 1);
				} else {
					for (int i = 0; i < cooks.get(cookPosition).getLikeInfos().size(); i++)
						if ((cooks.get(cookPosition).getLikeInfos().get(i).getLikeId())
								.equals(getCurrentUser().getUserId())) {
							cooks.get(cookPosition).getLikeInfos().remove(i);
						}
					cooks.get(cookPosition).setLikeCount(likeCount - 1);
				}	
				adapter.notifyDataSetChanged();
				cook_list.onRefreshComplete();
			} else {
				Toast.makeText(CookBookActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
}
