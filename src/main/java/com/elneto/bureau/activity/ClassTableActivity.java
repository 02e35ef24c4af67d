/*
 * Shows a pageable list of class-table posts from ApiClient, with pull-down refresh, more loading
 * at the list end, an image grid per post, and a like or unlike popup. GetCourseTask fetches page
 * 1 and replaces the shared classTables list. GetMoreCourseTask appends page + 1 when the footer
 * is reached. LikeTask edits one entry after the server confirms. Each then calls
 * notifyDataSetChanged on CourseAdapter, which renders that same list object. The page counter and
 * the isLoading flag are shared by the two page tasks and the scroll listener, so they must stay
 * in step.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import com.elneto.bureau.bean.ClassTable;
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

public class ClassTableActivity extends BaseActivity {
	private ListView listView;
	private CourseAdapter adapter;
	/**
	 * Kept so onDestroy can cancel an in-flight task and so the scroll listener can see whether a
	 * next-page fetch is already running.
	 */
	private GetCourseTask getCourseTask;
	private GetMoreCourseTask getMoreCourseTask;
	/**
	 * The same list instance is handed to CourseAdapter, so the tasks change it in place and then
	 * notify the adapter instead of building a new adapter.
	 */
	private List<ClassTable> classTables;
	private View pullUpfooterView;
	private View finish_load;
	private View upLoading;
	/**
	 * Last page number merged into classTables. It is reset to 1 by every full load and raised
	 * only when a next page comes back non-empty.
	 */
	private int page;
	/**
	 * Despite the name, the code uses this as "more pages may remain". It is set true by a full
	 * load and by a non-empty next page, and false once a next page is empty or fails. While it is
	 * false, the scroll listener does nothing.
	 */
	private boolean isLoading = false;
	private RelativeLayout rlGetting;
	private LinearLayout llError;

	private PullToRefreshListView cook_list;
	private LinearLayout no_cooklist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_table);
		findViews();
		initView();

	}

	private void findViews() {
		cook_list = (PullToRefreshListView) findViewById(R.id.cook_list);
		llError = (LinearLayout) findViewById(R.id.webview_error);
		no_cooklist = (LinearLayout) findViewById(R.id.no_cooklist);
		rlGetting = (RelativeLayout) findViewById(R.id.is_getting);
	}

	/**
	 * cancel(true) keeps AsyncTask from running onPostExecute, so results arriving after the
	 * screen is gone do not touch its views.
	 */
	@Override
	protected void onDestroy() {
		if (getCourseTask != null) {
			getCourseTask.cancel(true);
		}
		if (getMoreCourseTask != null) {
			getMoreCourseTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Wires paging and refresh, then starts the first load with the spinner. classTables must
	 * exist before the adapter is built around it.
	 */
	private void initView() {
		classTables = new ArrayList<ClassTable>();

		listView = cook_list.getRefreshableView();
		// setOverScrollMode only exists from API level 9, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= 9) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);// 取消掉拉动到最顶端/低端出现的阴影
		}
		// Only pull-down refresh is enabled. Loading further pages goes through the footer and the
		// scroll listener below instead.
		cook_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullUpfooterView = LayoutInflater.from(this).inflate(
				R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);// 全部加载完毕
		upLoading = pullUpfooterView
				.findViewById(R.id.xlistview_footer_content);// 正在加载

		// The footer is added before the adapter is set, which older ListView versions require. It
		// stays hidden until paging starts.
		listView.addFooterView(pullUpfooterView);
		pullUpfooterView.setVisibility(View.GONE);// 一开始开始隐藏
		// Next-page fetches are driven only by the end of a scroll, not by onScroll, so one fling
		// at most triggers one check.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so this holds only when the footer row itself is
				// on screen after scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					// After an empty or failed next page, further scrolling is ignored until a
					// full reload sets the flag true again.
					if (isLoading == false) {
						return;
					}
					pullUpfooterView.setVisibility(View.VISIBLE);
					finish_load.setVisibility(View.GONE);
					upLoading.setVisibility(View.VISIBLE);
					// A new task is made on each pass because an AsyncTask can run only once. The
					// status check avoids a second request while one is still running.
					if (getMoreCourseTask == null) {
						getMoreCourseTask = new GetMoreCourseTask();
						getMoreCourseTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					} else if (getMoreCourseTask.getStatus() != AsyncTask.Status.RUNNING) {
						getMoreCourseTask = new GetMoreCourseTask();
						getMoreCourseTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Pull-down refresh reloads page 1 without the full-screen spinner, since the pull header
		// already shows progress.
		cook_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getCourseTask = new GetCourseTask(false);
				getCourseTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		});

		adapter = new CourseAdapter(this, classTables);
		cook_list.setAdapter(adapter);
		// First load shows the spinner view. Later full reloads pass false.
		getCourseTask = new GetCourseTask(true);
		getCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

	}

	public void back(View v) {
		finish();
	}

	/**
	 * Hides the list and any spinner in favour of the error panel. Its reload button runs a full
	 * reload with showLoading false, so the error panel stays until the result handler hides it.
	 */
	private void setErrorView() {
		listView.setVisibility(View.GONE);
		rlGetting.setVisibility(View.GONE);
		llError.setVisibility(View.VISIBLE);
		View btnReload = llError.findViewById(R.id.btn_reload);
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCourseTask = new GetCourseTask(false);
				getCourseTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		});
	}

	/**
	 * Full (re)load of page 1. It runs onPreExecute on the UI thread, fetches in the background,
	 * then replaces classTables with the parsed result.
	 */
	public class GetCourseTask extends AsyncTask<String, Integer, Object> {

		/**
		 * True only for the first load. Refresh and reload leave the current views as they are
		 * until the result arrives.
		 */
		private boolean showLoading;

		@Override
		protected Object doInBackground(String... params) {
			return fetchCourseList(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleCourseListResult((Result) result);
		}

		public GetCourseTask(boolean showLoading) {
			this.showLoading = showLoading;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			// Resetting here means a next-page fetch started after this point asks for page 2
			// again.
			page = 1;
			if (showLoading) {
				rlGetting.setVisibility(View.VISIBLE);
				llError.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Any exception from the request is swallowed and returned as null, which the result
		 * handler treats as an error.
		 */
		protected Result fetchCourseList(String... params) {
			Result result = null;
			try {
				result = ApiClient.getCourseList(getApp(), page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Runs on the UI thread. "31006" is the code the code treats as success. A null result or
		 * entity, any other code, or a parse failure all empty the list and show the error panel.
		 */
		protected void handleCourseListResult(Result result) {
			super.onPostExecute(result);
			if (result == null || result.entity == null) {
				setErrorView();
			} else if (result.getCode().equals("31006")) {
				try {
					rlGetting.setVisibility(View.GONE);
					llError.setVisibility(View.GONE);

					// Cleared before parsing, so a refresh never duplicates rows already on
					// screen.
					classTables.clear();

					JSONArray jsonArray = (JSONArray) result.entity;
					classTables.addAll(ClassTable.parse(jsonArray));
					// An empty but valid page hides the list and shows the no_cooklist panel
					// instead of the error panel.
					if (classTables.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						no_cooklist.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						no_cooklist.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					classTables.clear();
					adapter.notifyDataSetChanged();
					setErrorView();
				}

			} else {
				classTables.clear();
				adapter.notifyDataSetChanged();
				setErrorView();
			}
			// Called on every path so the pull-to-refresh header stops spinning whether the load
			// worked or not.
			cook_list.onRefreshComplete();
		}
	}

	/**
	 * Fetches page + 1 and appends it. On success it alone raises page, so two overlapping fetches
	 * would both request the same page.
	 */
	public class GetMoreCourseTask extends AsyncTask<String, Integer, Object> {

		@Override
		protected Object doInBackground(String... params) {
			return fetchNextPage(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleNextPageResult((Result) result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Result fetchNextPage(String... params) {
			Result result = null;
			try {
				result = ApiClient.getCourseList(getApp(), page + 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Each outcome sets isLoading and the footer parts together. Example: with page 1 loaded,
		 * a non-empty reply makes page 2, appends rows and hides the footer. An empty reply leaves
		 * page at 1, sets isLoading false and shows the finish_load part.
		 */
		protected void handleNextPageResult(Result result) {
			super.onPostExecute(result);
			if (result == null || result.entity == null) {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
				// Any failure also switches to the full error view, which hides the list already
				// loaded, not just the footer.
				setErrorView();
			} else if (result.getCode().equals("31006")) {
				try {
					JSONArray jsonArray = (JSONArray) result.entity;
					if (jsonArray.length() > 0) {
						page++;
						classTables.addAll(ClassTable.parse(jsonArray));
						adapter.notifyDataSetChanged();
						// Re-arms the scroll listener so the next time the end is reached, the
						// page after this one is fetched.
						isLoading = true;
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						pullUpfooterView.setVisibility(View.GONE);
					} else {
						// An empty array with the success code is read as the end of the data, not
						// as an error, so setErrorView is not called here.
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
	 * Renders each ClassTable as a row with a coloured date badge, text with smileys, an image
	 * grid, a like line and a "more" button that opens the like popup.
	 */
	class CourseAdapter extends BaseAdapter {
		Context mContext;
		List<ClassTable> mClassTables;
		ImagesGridAdapter imgAdapter;
		private PopupWindow popupWindow;

		public CourseAdapter(Context context, List<ClassTable> classTables) {
			this.mContext = context;
			this.mClassTables = classTables;
		}

		@Override
		public int getCount() {
			return mClassTables.size();
		}

		@Override
		public Object getItem(int position) {
			return mClassTables.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through Holder. Every field is rewritten on each call so a reused row
		 * shows nothing from its previous item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.grid_item_course, null);
				holder.dateLayout = (RelativeLayout) convertView
						.findViewById(R.id.rlDate);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.tvDate);
				holder.weekView = (TextView) convertView
						.findViewById(R.id.tvWeek);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.publishTimeView = (TextView) convertView
						.findViewById(R.id.tvPublishTime);
				holder.moreButton = (ImageView) convertView
						.findViewById(R.id.ivButton);
				holder.photoGrid = (GridView) convertView
						.findViewById(R.id.gvCookPhotos);
				holder.likeLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_like);
				holder.likeNameView = (TextView) convertView
						.findViewById(R.id.like_name);
				holder.schoolView = (TextView) convertView
						.findViewById(R.id.tvSchool);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Final so the click listeners below can capture the item for this row.
			final ClassTable classTable = mClassTables.get(position);

			// 日历显示
			String ctime = classTable.getCtime();
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// If ctime cannot be parsed, date stays null. The calendar then keeps the current
			// time, and the publish date is shown empty.
			Date date = null;
			try {
				date = format.parse(ctime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = Calendar.getInstance();
			if (date != null) {
				calendar.setTime(date);
			}
			String week = "";
			// WEEK_OF_MONTH depends on the default locale's first day of week, so the same post
			// can get a different week label on another device.
			int number = calendar.get(Calendar.WEEK_OF_MONTH);
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so a raw value of 2 is shown as 3.
			int month = calendar.get(Calendar.MONTH) + 1;
			// Weeks 1 to 5 get a label. Any other value, such as a sixth week, leaves the label
			// empty.
			switch (number) {
			case 1:
				week = "第一周";
				break;
			case 2:
				week = "第二周";
				break;
			case 3:
				week = "第三周";
				break;
			case 4:
				week = "第四周";
				break;
			case 5:
				week = "第五周";
				break;
			default:
				break;
			}
			// getWeek values 0 to 7 each pick a badge drawable and a text colour. Any other value
			// sets nothing, so a recycled row keeps the badge it had before.
			if (classTable.getWeek() == 0) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_week4);
				holder.weekView.setTextColor(getResources().getColor(
						R.color.week));
				holder.dateView.setTextColor(getResources().getColor(
						R.color.week));
			} else if (classTable.getWeek() == 1) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_mon4);
				holder.weekView.setTextColor(getResources().getColor(R.color.mon));
				holder.dateView.setTextColor(getResources().getColor(R.color.mon));
			} else if (classTable.getWeek() == 2) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_tue4);
				holder.weekView.setTextColor(getResources().getColor(R.color.tue));
				holder.dateView.setTextColor(getResources().getColor(R.color.tue));
			} else if (classTable.getWeek() == 3) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_wed4);
				holder.weekView.setTextColor(getResources().getColor(R.color.wed));
				holder.dateView.setTextColor(getResources().getColor(R.color.wed));
			} else if (classTable.getWeek() == 4) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_thu4);
				holder.weekView.setTextColor(getResources().getColor(R.color.thu));
				holder.dateView.setTextColor(getResources().getColor(R.color.thu));
			} else if (classTable.getWeek() == 5) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_fri4);
				holder.weekView.setTextColor(getResources().getColor(R.color.fri));
				holder.dateView.setTextColor(getResources().getColor(R.color.fri));
			} else if (classTable.getWeek() == 6) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_sat4);
				holder.weekView.setTextColor(getResources().getColor(R.color.sat));
				holder.dateView.setTextColor(getResources().getColor(R.color.sat));
			} else if (classTable.getWeek() == 7) {
				holder.dateLayout.setBackgroundResource(R.drawable.icon_sun4);
				holder.weekView.setTextColor(getResources().getColor(R.color.sun));
				holder.dateView.setTextColor(getResources().getColor(R.color.sun));
			}

			holder.weekView.setText(week);
			// The badge shows year and month only, for example "2024.3", with no zero padding.
			holder.dateView.setText(year + "." + month);

			// A null content is shown as an empty string so a recycled row does not keep its old
			// text.
			if (classTable.getContent() != null) {
				Spannable span = SmileUtils.getSmiledText(mContext,
						classTable.getContent());
				holder.contentView.setText(span);
			} else {
				holder.contentView.setText("");
			}

			holder.schoolView.setText(classTable.getSchoolName());
			// Publish time uses a shorter day-level pattern than the server's ctime, such as
			// "yyyy.MM.dd", followed by the " 发布" suffix.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd");
			String temp = date != null ? fmt.format(date) : "";
			holder.publishTimeView.setText(temp + " 发布");

			// A new grid adapter is built on each bind. The imgAdapter field only holds the latest
			// one.
			imgAdapter = new ImagesGridAdapter(mContext,
					classTable.getCourseImages());
			holder.photoGrid.setAdapter(imgAdapter);

			// position here is the tapped image index within this post's grid, which becomes the
			// start page of the image viewer.
			holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					startImagePagerActivity(position,
							classTable.getCourseImages());

				}
			});
			// The layout is shown only when likeCount is positive. The names come from
			// getLikeInfos, so the count and the list of names can differ.
			if (classTable.getLikeCount() > 0) {
				holder.likeLayout.setVisibility(View.VISIBLE);
				// Names are joined with commas and no trailing comma. Example: likers A and B with
				// count 2 give "<font…>A,B</font> 2人点赞", where only the names are coloured.
				StringBuffer stringBuffer = new StringBuffer();
				for (int i = 0; i < classTable.getLikeInfos().size(); i++) {
					if (i == classTable.getLikeInfos().size() - 1) {//最后一个
						stringBuffer.append(classTable.getLikeInfos().get(i)
								.getName());
					}else{
						stringBuffer.append(classTable.getLikeInfos().get(i).getName() + ",");
					}
				}
				String like = String.format("<font color='#4DD0C8'>%s</font> "
						+ classTable.getLikeCount() + "人点赞",
						stringBuffer.toString());
				holder.likeNameView.setText(Html.fromHtml(like));
			} else {
				holder.likeLayout.setVisibility(View.GONE);
			}

			// The popup is rebuilt for this row's item and position on each tap, then shown below
			// the button shifted left 100dp and up 30dp.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Holder tag = (Holder) v.getTag();
					getPopupWindow(v,classTable,position);
					int width = DisplayUtils.Dp2Px(mContext, 100.0F);
					int height = DisplayUtils.Dp2Px(mContext, 30.0F);
					popupWindow.showAsDropDown(v, -width, -height);
				}
			});

			return convertView;
		}

		/**
		 * Hands the full image list and the tapped index to ShowImage3. The "from" extra is fixed
		 * to "cook".
		 */
		private void startImagePagerActivity(int currentPosition,
				ArrayList<ImageInfo> images) {
			Intent intent = new Intent(mContext, ShowImage3.class);
			intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", images);
			intent.putExtra("from", "cook");
			intent.putExtra("com.elneto.group.IMAGE_POSITION", currentPosition);
			((Activity) mContext).startActivity(intent);
		}

		class Holder {
			private TextView dateView;
			private TextView weekView;
			private TextView contentView;
			private TextView publishTimeView;
			private RelativeLayout dateLayout;
			private ImageView moreButton;
			private GridView photoGrid;
			private LinearLayout likeLayout;
			private TextView likeNameView;
			private TextView schoolView;
		}

		/**
		 * Clears the field first, so each call goes on to build a new window through
		 * initPopuptWindow.
		 */
		private void getPopupWindow(View anchorView,final ClassTable classTable,final int position) {
			popupWindow = null;
			if (null != popupWindow) {
				popupWindow.dismiss();
				return;
			} else {
				initPopuptWindow(anchorView,classTable,position);
			}

		}

		/**
		 * Builds a focusable popup whose buttons send a like (flag 1) or unlike (flag 0) for this
		 * post. Teacher and parent rows have the same actions, and only one row is shown.
		 */
		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		protected void initPopuptWindow(View anchorView,final ClassTable classTable,final int position) {

			View popupWindow_view = LayoutInflater.from(mContext).inflate(
					R.layout.pop_cooks, null);
			ImageView likeButton = (ImageView) popupWindow_view
					.findViewById(R.id.ivLike);
			ImageView deleteButton = (ImageView) popupWindow_view
					.findViewById(R.id.ivDelete);
			ImageView parentlikeButton = (ImageView) popupWindow_view
					.findViewById(R.id.ivParentLike);
			ImageView cancelButton = (ImageView) popupWindow_view
					.findViewById(R.id.ivCancel);
			ImageView parentcancelButton = (ImageView) popupWindow_view
					.findViewById(R.id.ivParentCancel);
			LinearLayout llParent = (LinearLayout) popupWindow_view.findViewById(R.id.llParent);
			LinearLayout llTeacher = (LinearLayout) popupWindow_view.findViewById(R.id.llTeacher);
			
			// Passing true makes the popup focusable, so a touch outside or the back key dismisses
			// it.
			popupWindow = new PopupWindow(popupWindow_view,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
			//如果是本人发布
			if(getCurrentUser().getUserId().equals(classTable.getPublishId())){
				// The teacher row is shown when the current user's id equals the post's publisher
				// id. Every other viewer sees the parent row.
				llTeacher.setVisibility(View.VISIBLE);
				llParent.setVisibility(View.GONE);
			}else{
				llTeacher.setVisibility(View.GONE);
				llParent.setVisibility(View.VISIBLE);
			}
			
			// Like is the default. It switches to cancel when any LikeInfo's likeId matches the
			// current user, so a user who already liked sees only the unlike action.
			likeButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			parentlikeButton.setVisibility(View.VISIBLE);
			parentcancelButton.setVisibility(View.GONE);
			for (int i = 0; i < classTable.getLikeInfos().size(); i++) {
				if (classTable.getLikeInfos().get(i).getLikeId().equals(getCurrentUser().getUserId())) {
					likeButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
					parentlikeButton.setVisibility(View.GONE);
					parentcancelButton.setVisibility(View.VISIBLE);
				}
			}
			
			popupWindow.setAnimationStyle(R.style.AnimationFade);
			// A touch on the popup's own content dismisses it and clears the field. Returning
			// false lets the touched button still get its click.
			popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (null != popupWindow && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
					return false;
				}
			});
			likeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					popupWindow.dismiss();
					// position is the row index captured when the popup was built. LikeTask uses
					// it to find the entry to update once the server answers.
					LikeTask likeTask = new LikeTask(classTable.getCourseId(),1,position);
					likeTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

				}
			});
			parentlikeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					popupWindow.dismiss();
					new LikeTask(classTable.getCourseId(),1,position).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			});
			// Flag 0 asks the server to remove this user's like.
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					popupWindow.dismiss();

					new LikeTask(classTable.getCourseId(),0,position).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			});
			parentcancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					
					new LikeTask(classTable.getCourseId(),0,position).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			});

		}
	}

	/**
	 * Binds one post's ImageInfo list into its grid. A URL that cannot be used shows the no_img
	 * drawable instead.
	 */
	class ImagesGridAdapter extends BaseAdapter {
		Context mContext;

		List<ImageInfo> mImages;

		public ImagesGridAdapter(Context context,
				List<ImageInfo> cookImageInfos) {
			this.mContext = context;
			this.mImages = cookImageInfos;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		/**
		 * Replaces the backing list without notifying the grid, so the caller must refresh it.
		 */
		public void setImages(ArrayList<ImageInfo> images) {
			this.mImages = images;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than an ImageInfo, and getItemId is always 0. Callers
			// must index mImages themselves.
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
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_item_grow_grid_item_img, null);
				holder = new Holder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String imageUrl = mImages.get(position).getUrl();

			// The holder remembers the URL last bound, so a recycled cell that already shows the
			// same image is not loaded again.
			if (holder.imageUrl == null || !holder.imageUrl.equals(imageUrl)) {
				if (URLUtil.isValidUrl(imageUrl)) {
					ImageLoader.getInstance().displayImage(
							imageUrl,
							holder.imageView,
							GroupApplication.defaultOptions);
				} else {
					// Cancelling first keeps a load still pending for the cell's old URL from
					// replacing the placeholder later.
					ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
					holder.imageView.setImageResource(R.drawable.no_img);
				}
				// Stored even when invalid, so the same bad URL is not checked again on the next
				// bind.
				holder.imageUrl = imageUrl;
			}

			return convertView;
		}

		/**
		 * Per-cell cache of the view and of the URL it was last bound to.
		 */
		class Holder {
			ImageView imageView;
			String imageUrl;
		}
	}

	/**
	 * Sends a like or unlike for one post, then patches that post in classTables so the change
	 * shows without reloading.
	 */
	private class LikeTask extends AsyncTask<String, Integer, Object> {
		private String courseId;
		/**
		 * 1 adds a like, 0 removes it. The same value picks the local update in handleLikeResult.
		 */
		private int likeFlag;
		/**
		 * Index into classTables taken when the popup was opened. It is used as-is when the reply
		 * arrives.
		 */
		private int position;

		@Override
		protected Object doInBackground(String... params) {
			return sendLike(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLikeResult((Result) result);
		}

		public LikeTask(String courseId, int likeFlag, int position) {
			this.courseId = courseId;
			this.likeFlag = likeFlag;
			this.position = position;
		}

		protected Result sendLike(String... params) {
			Result result = null;
			try {
				result = ApiClient.likeCourse(getApp(), courseId, likeFlag);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * "16004" is treated as success. A null result or any other code shows the net_error toast
		 * and leaves the local data as it was.
		 */
		protected void handleLikeResult(Result result) {
			if (result == null || !result.getCode().equals("16004")) {

				Toast.makeText(ClassTableActivity.this,
						R.string.net_error, Toast.LENGTH_SHORT).show();
			} else {
				int likeCount = classTables.get(position)
						.getLikeCount();
				// A new LikeInfo is added with the user's id and name, and the count rises by 1.
				// Example: count 2 with likers A and B becomes 3 with A, B and the user.
				if (likeFlag == 1) {
					LikeInfo likeInfo = new LikeInfo();
					likeInfo.setId(getCurrentUser().getUserId());
					likeInfo.setName(getCurrentUser().getName());

					classTables.get(position)
							.getLikeInfos().add(likeInfo);

					classTables.get(position)
							.setLikeCount(likeCount + 1);

				} else {
					// Entries whose likeId equals the current user are removed by index while
					// looping. Then the count drops by exactly 1, whatever number of entries
					// matched.
					for (int i = 0; i < classTables
							.get(position).getLikeInfos().size(); i++) {

						if (classTables.get(position)
								.getLikeInfos().get(i).getLikeId()
								.equals(getCurrentUser().getUserId())) {

							classTables.get(position)
									.getLikeInfos().remove(i);
						}
					}
					classTables.get(position).setLikeCount(likeCount - 1);

				}
				// Redraws every row from the updated list. onRefreshComplete also stops any pull
				// header that may still be showing.
				adapter.notifyDataSetChanged();
				cook_list.onRefreshComplete();

			}
		}

	}
}
