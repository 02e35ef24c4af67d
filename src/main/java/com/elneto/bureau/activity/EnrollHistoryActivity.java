/*
 * Lists the enrollment applications of one recruitment, identified by the recruit_id and
 * recruit_date extras, in a pull-to-refresh list with page-by-page loading at the bottom. Opening
 * the screen or pulling down runs GetHistoryTask, which fetches page 1 and replaces studentList.
 * Scrolling to the end runs GetMoreDataTask, which fetches page mPage + 1 and appends it. The
 * adapter holds the same studentList instance, so both tasks change the list in place and then
 * call notifyDataSetChanged. The scroll listener and both tasks share isLoading and mPage:
 * isLoading gates further bottom fetches, and mPage counts the pages already shown.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.bean.EnrollStudent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EnrollHistoryActivity extends BaseActivity {
	private static final String TAG = "EnrollHistoryActivity";
	private TextView tvHistory;
	private String recruitId, recruitDate;
	StudentListViewAdapter mAdapter;
	/**
	 * Shared with mAdapter by reference and never reassigned, only cleared and appended to, so the
	 * adapter always sees the current rows.
	 */
	List<EnrollStudent> studentList = new ArrayList<EnrollStudent>();
	PullToRefreshListView mStudentListView;
	private View no_date;
	private ListView listView;
	/**
	 * The footer is a single row with two states: finish_load for the end of data and upLoading
	 * for a fetch in progress.
	 */
	private View pullUpfooterView, finish_load, upLoading; //上拉刷新，显示"数据加载中"或者"没有更多数据"
	/**
	 * When true, a scroll to the end starts a page fetch. GetHistoryTask and a non-empty page set
	 * it true; an empty page, a non-matching code or a failed request set it false.
	 */
	private boolean isLoading = false;
	private GetMoreDataTask getMoreDataTask;
	/**
	 * Page fetches ask for mPage + 1 and increment mPage only when that page had rows. Example:
	 * starting at 1, a non-empty page 2 makes it 2, and the next fetch asks for page 3.
	 */
	private int mPage = 1;    //获取的当前页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_history);
		recruitId = getIntent().getStringExtra("recruit_id");
		recruitDate = getIntent().getStringExtra("recruit_date");
		mStudentListView = (PullToRefreshListView) findViewById(R.id.studentListView);
		tvHistory = (TextView) findViewById(R.id.tvHistory);
		tvHistory.setText(recruitDate + "  招生情况");
		no_date = findViewById(R.id.no_class_notice);

		listView = mStudentListView.getRefreshableView();
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);//禁止ListView回弹
		mStudentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//下拉刷新
		mStudentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset before refreshing so the next bottom fetch asks for page 2 again.
				mPage = 1;
				new GetHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		//初始化上拉刷新footview
		pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		listView.addFooterView(pullUpfooterView); //为ListView添加底部，使用上拉刷新方式
		// Hidden at first; it appears only once a bottom fetch starts or the data runs out.
		pullUpfooterView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling stops with the last row visible; the count includes
				// the footer row, so the footer itself must come into view.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					if (isLoading) {
						pullUpfooterView.setVisibility(View.VISIBLE);
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						//开启异步加载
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

		//设置上拉刷新以及下拉刷新提示字符
		String label = getString(R.string.refresh_more);
		// The mode set above allows pulling only from the start; bottom loading is driven by the
		// scroll listener instead.
		mStudentListView.setRefreshingLabel(label, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mStudentListView.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		// no_date shows whenever the adapter is empty, including before the first result arrives.
		mStudentListView.setEmptyView(no_date);

		mAdapter = new StudentListViewAdapter(this, studentList);
		mStudentListView.setAdapter(mAdapter);

		// First load; mPage is already 1 from its initializer.
		new GetHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class GetHistoryTask extends AsyncTask<Integer, Void, com.elneto.bureau.api.Result> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Re-enables bottom fetches after a refresh, even if an earlier page had come back
			// empty.
			isLoading = true;
		}

		@Override
		protected void onPostExecute(com.elneto.bureau.api.Result result) {
			handleHistoryResult(result);
		}

		@Override
		protected com.elneto.bureau.api.Result doInBackground(Integer... params) {
			return loadHistory(params);
		}

		protected com.elneto.bureau.api.Result loadHistory(Integer... params) {
			com.elneto.bureau.api.Result result = null;
			try {
				// Always asks for page 1; the params are not read.
				result = ApiClient.getHistoryRecruitEnrols(getApp(), recruitId, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void handleHistoryResult(com.elneto.bureau.api.Result result) {
			if (result != null) {   //请求成功
				// Only a code of "20004" is parsed; any other code leaves the list as it was and
				// shows no message.
				if (result.getCode().equals("20004")) {
					try {
						// The list is cleared before parsing, so if the cast or the Gson parse
						// throws, the list stays empty.
						studentList.clear();
						JSONArray jsonArray = (JSONArray) result.entity;
						// This local list shadows the field, hence the qualified
						// EnrollHistoryActivity.this.studentList below.
						List<EnrollStudent> studentList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<EnrollStudent>>() {
						}.getType());
						EnrollHistoryActivity.this.studentList.addAll(studentList);
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {    //请求异常
				Toast.makeText(EnrollHistoryActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			// Runs on every outcome so the pull-down indicator always stops.
			mStudentListView.onRefreshComplete();
		}
	}

	public class GetMoreDataTask extends AsyncTask<Integer, Void, com.elneto.bureau.api.Result> {

		@Override
		protected com.elneto.bureau.api.Result doInBackground(Integer... params) {
			return loadMore(params);
		}

		@Override
		protected void onPostExecute(com.elneto.bureau.api.Result result) {
			handleMoreResult(result);
		}

		protected com.elneto.bureau.api.Result loadMore(Integer... params) {
			com.elneto.bureau.api.Result result = null;
			try {
				// Requests the page after the last one shown; mPage does not advance until a
				// response has rows.
				result = ApiClient.getHistoryRecruitEnrols(getApp(), recruitId, mPage + 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleMoreResult(com.elneto.bureau.api.Result result) {
			// A null result and a null entity are both handled as a network error below.
			if (result != null && result.entity != null) {        //请求成功
				if (result.getCode().equals("20004")) {
					try {
						JSONArray jsonArray = (JSONArray) result.entity;
						List<EnrollStudent> studentList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<EnrollStudent>>() {
						}.getType());
						// A null parse result changes nothing but still completes the refresh at
						// the end.
						if (studentList != null) {
							if (studentList.size() > 0) {    //获取列表成功
								EnrollHistoryActivity.this.studentList.addAll(studentList);
								mPage++;
								mAdapter.notifyDataSetChanged();
								isLoading = true;
								finish_load.setVisibility(View.GONE);
								upLoading.setVisibility(View.VISIBLE);
								// The footer hides again after a page lands; the next scroll to
								// the end shows it.
								pullUpfooterView.setVisibility(View.GONE);
							} else {                               //没有获取数据
								// An empty page marks the end: scrolls stop fetching until a
								// pull-down refresh sets isLoading again, and the footer stays up
								// showing finish_load.
								isLoading = false;
								finish_load.setVisibility(View.VISIBLE);
								upLoading.setVisibility(View.GONE);
								pullUpfooterView.setVisibility(View.VISIBLE);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					isLoading = false;
					finish_load.setVisibility(View.VISIBLE);
					upLoading.setVisibility(View.GONE);
					pullUpfooterView.setVisibility(View.VISIBLE);
					// For a non-matching code, the server's own message is shown instead of the
					// generic network error.
					Toast.makeText(EnrollHistoryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {    //请求异常
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
				Toast.makeText(EnrollHistoryActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			mStudentListView.onRefreshComplete();
		}
	}

	/**
	 * Renders one EnrollStudent per row, reusing inflated rows through ViewHolder tags.
	 */
	private class StudentListViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<EnrollStudent> studentList;

		public StudentListViewAdapter(Context mContext, List<EnrollStudent> studentList) {
			this.mContext = mContext;
			this.studentList = studentList;

		}

		@Override
		public int getCount() {
			return studentList.size();
		}

		@Override
		public Object getItem(int position) {
			return studentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EnrollStudent student = studentList.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.enroll_history_item, null);
				viewHolder.childName = (TextView) convertView.findViewById(R.id.tvChildName);
				viewHolder.genderAge = (TextView) convertView.findViewById(R.id.tvGenderAge);
				viewHolder.enrollDate = (TextView) convertView.findViewById(R.id.tvEnrollDate);
				viewHolder.state = (TextView) convertView.findViewById(R.id.tvState);
				viewHolder.birthday = (TextView) convertView.findViewById(R.id.tvBirthday);
				viewHolder.idNum = (TextView) convertView.findViewById(R.id.tvIDNum);
				viewHolder.area = (TextView) convertView.findViewById(R.id.tvArea);
				viewHolder.address = (TextView) convertView.findViewById(R.id.tvAddress);
				viewHolder.applySchool = (TextView) convertView.findViewById(R.id.tvApplySchool);
				viewHolder.category = (TextView) convertView.findViewById(R.id.tvCategory);
				viewHolder.remark = (TextView) convertView.findViewById(R.id.tvRemark);
				viewHolder.detail = (TextView) convertView.findViewById(R.id.tvDetail);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.childName.setText(student.getChild_name());
			viewHolder.genderAge.setText(student.getGender() + " / " + student.getAge() + "岁");
			viewHolder.enrollDate.setText(student.getApply_time() + "  申请");
			viewHolder.birthday.setText(student.getBirthday());
			viewHolder.idNum.setText(student.getCard_no());
			viewHolder.area.setText(student.getSchool_area());
			viewHolder.address.setText(student.getAddress());
			viewHolder.applySchool.setText(student.getSchool_name());
			viewHolder.category.setText(student.getSchool_type());
			viewHolder.remark.setText(student.getRemarks());
			// Types 1, 2 and 3 map to pending, approved and rejected labels in grey, green and red
			// text; any other value keeps the text and color the recycled row last had.
			switch (student.getType()) {
				case 1:
					viewHolder.state.setText("待审核");
					viewHolder.state.setTextColor(Color.parseColor("#999999"));
					break;
				case 2:
					viewHolder.state.setText("通过");
					viewHolder.state.setTextColor(getResources().getColor(R.color.grass_green));
					break;
				case 3:
					viewHolder.state.setText("驳回");
					viewHolder.state.setTextColor(getResources().getColor(R.color.red));
					break;
			}
			// A fresh listener is set on each bind, so a recycled row opens the student it
			// currently shows.
			viewHolder.detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EnrollHistoryActivity.this, EnrollHistoryDetailActivity.class);
					intent.putExtra("child_id", student.getChild_id());
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView childName;       //小孩名字
			TextView genderAge;       //性别与年龄
			TextView enrollDate;      //申请日期
			TextView state;           //招生审核状态
			TextView birthday;        //小孩生日
			TextView idNum;           //证件号
			TextView area;            //学校所在区
			TextView address;         //地址
			TextView applySchool;     //申请的学校
			TextView category;        //学校类别
			TextView remark;          //备注
			TextView detail;          //查看详情
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it only finishes the activity.
	 */
	public void back(View v) {
		finish();
	}
}
