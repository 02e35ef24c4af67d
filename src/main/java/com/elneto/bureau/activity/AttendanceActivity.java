/*
 * Shows a pull-to-refresh list of per-school attendance summaries fetched through ApiClient, with
 * a search box that filters schools by name. GetNewDataTask loads data in the background. On
 * success it replaces attendanceList and copies it into searchList, the very list the adapter
 * renders. The search watcher rebuilds searchList from attendanceList and stores the query in
 * searchChar so getView can colour the matched part of each name. Failures swap the list for an
 * error layout whose reload button starts a new task, and a row's detail link or its teacher or
 * child area opens AttendanceDetailActivity.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.SchoolAttendance;
import com.elneto.bureau.views.CircleProgressView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 考勤
 */
public class AttendanceActivity extends BaseActivity{
	private PullToRefreshListView  attendance_list;
	/**
	 * Master copy of the last successful load; only handleResult refills it, and the search filter
	 * reads it but never changes it.
	 */
	private List<SchoolAttendance>   attendanceList;   //全部数据的集合
	/**
	 * The adapter holds this same list object, so it must be cleared and refilled in place, never
	 * reassigned, or the list view stops seeing changes.
	 */
	private List<SchoolAttendance>   searchList = new ArrayList<>();   //搜索的集合，适配器使用
	
	/**
	 * 暂无网络    
	 */
	private LinearLayout  llError;
	/**
	 * 加载中    
	 */
	private RelativeLayout  rlGetting;
	
	private ToDayAttendanceAdapter  adapter;
	private ListView     listView;
	private EditText  etSearch;
	/**
	 * Current search text, or empty when no filter is active; getView reads it to decide whether
	 * to highlight part of each school name.
	 */
	private String  searchChar = "";

	private int  mPage = 1;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		findViews();
		initView();
	}
	
	private void findViews() {
		attendance_list = (PullToRefreshListView) findViewById(R.id.attendance_list);
		llError = (LinearLayout) findViewById(R.id.webview_error);
		rlGetting = (RelativeLayout) findViewById(R.id.getting);
		etSearch = (EditText)  findViewById(R.id.etSearch);       //搜索框
	}
	private void initView() {
		listView = attendance_list.getRefreshableView();
		// setOverScrollMode exists from API level 9, hence the version check.
		if (Build.VERSION.SDK_INT >= 9) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// Only the pull-down gesture triggers a load; there is no pull-up paging.
		attendance_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		attendanceList = new ArrayList<SchoolAttendance>();
		adapter = new ToDayAttendanceAdapter(this, searchList);
		attendance_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-triggered load passes true, which skips the loading overlay and makes the
				// task sleep two seconds before fetching.
				mGetNewDataTask = new GetNewDataTask(true);
				mGetNewDataTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		attendance_list.setAdapter(adapter);

		// The first load passes false, so the full-screen loading overlay is shown.
		mGetNewDataTask = new GetNewDataTask(false);
		mGetNewDataTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);


		//搜索框
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					String str = s.toString();
					if(str != null && !str.trim().equals("")){
						searchList.clear();
						for (SchoolAttendance schoolAttendance : attendanceList) {
							if(schoolAttendance.getSchoolName() != null){
								if(schoolAttendance.getSchoolName().contains(str)){
									searchList.add(schoolAttendance);
								}
							
								
							}
						}
						// Stored only after filtering, so every row in searchList contains it,
						// which getView relies on for a non-negative highlight index.
						searchChar = str;
						adapter.notifyDataSetChanged();
					}else{
						searchList.clear();
						searchList.addAll(attendanceList);
						searchChar = "";
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});



	}


    /**
     * error视图
     */
    private void setErrorView() {
        // Hides both the list and the loading overlay so only the error layout shows; a successful
        // handleResult reverses this.
        listView.setVisibility(View.GONE);
        rlGetting.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
        // The reload listener is set again on each error, replacing the previous one; reload uses
        // the non-refresh mode so the loading overlay appears.
        llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGetNewDataTask = new GetNewDataTask(false);
                mGetNewDataTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }
	

	
	/**
	 * Holds only the most recently started task, so onDestroy cancels just that one.
	 */
	GetNewDataTask    mGetNewDataTask;
	/**
	 * Loads school attendance off the UI thread; the refresh flag decides whether the loading
	 * overlay appears and whether the fetch first waits two seconds.
	 */
	private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
		private boolean refresh;
		public GetNewDataTask(boolean refresh) {
			this.refresh= refresh;	
		} 
		@Override
		protected void onPreExecute() {
			if(!refresh) {
				rlGetting.setVisibility(View.VISIBLE);
			}
			
		}
		@Override 
		protected Result doInBackground(Integer... params) {
			return fetchAttendances(params);
		}
		@Override
        protected void onProgressUpdate(Object... progress) {
			// Reached when fetchAttendances catches an exception. The error view is shown here on
			// the UI thread, and handleResult shows it again because the result is then null.
			if(progress != null && progress.length>0 && progress[0] instanceof Exception) {
				((Exception)progress[0]).printStackTrace();
                setErrorView();
			}
		}
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}
		protected void handleResult(Result  result) {
            // Clearing the search box fires the text watcher, which resets searchChar and refills
            // searchList, so no stale filter or highlight survives into the new data.
            etSearch.setText("");
			if(result == null || result.entity == null) {
                setErrorView();
			} else {
				// Only this result code counts as success; any other code shows the error view
				// plus the server's message as a toast.
				if(result != null && result.getCode().equals("32027")) {
                    llError.setVisibility(View.GONE);
                    rlGetting.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
					try {
						// The cast assumes a successful entity is a JSONArray. A
						// ClassCastException or parse failure lands in the catch below, which
						// empties both lists and shows the error view.
						JSONArray array = (JSONArray)result.entity;
						if(array != null){
							// Both lists are refilled in place so the adapter, which holds
							// searchList, sees the new rows.
							attendanceList.clear();
							attendanceList.addAll(SchoolAttendance.parse(array));
							searchList.clear();
							searchList.addAll(attendanceList);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						attendanceList.clear();
						searchList.clear();
						adapter.notifyDataSetChanged();
                        setErrorView();
					}
				} else {
                    setErrorView();
					Toast.makeText(AttendanceActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			// Runs on every path so the pull-to-refresh header collapses even after an error.
			attendance_list.onRefreshComplete();
		}

		protected Result fetchAttendances(Integer... params) {
			Result result = null;
			try {
				// mPage is only ever set to 1, so every call requests the first page.
				mPage = 1;
				if(refresh) {
					Thread.sleep(2000);
				}
				result = ApiClient.getSchoolAttendances(AttendanceActivity.this.getApp(),mPage);
			} catch (Exception e) {
				// publishProgress routes the exception to onProgressUpdate on the UI thread; the
				// method then returns null.
				publishProgress(e);
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Renders one card per school from the list passed at construction, which is searchList.
	 */
	private class ToDayAttendanceAdapter extends BaseAdapter {
		Context mContext;
		List<SchoolAttendance>  mAttendance;
		public ToDayAttendanceAdapter(Context context , List<SchoolAttendance>   attendances) {
			this.mContext = context;
			this.mAttendance = attendances;
		}
		@Override

		public int getCount() {
			return mAttendance.size();
		}

		@Override
		public Object getItem(int position) {
			return mAttendance.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder  holder;
			if(convertView==null){
				holder = new Holder();
				// Rows are inflated once and their subviews cached in a Holder stored as the tag;
				// recycled rows reuse that Holder instead of looking the views up again.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_schoolattendance, null);
				holder.schoolNameView = (TextView) convertView.findViewById(R.id.tvGartenName);  //园所名称
				holder.childNumberView = (TextView) convertView.findViewById(R.id.tvChildNum);   //儿童人数
				holder.classNumberView = (TextView) convertView.findViewById(R.id.tvClassNum);   //班级数
				holder.teacherNumberView = (TextView) convertView.findViewById(R.id.tvTeacherNum); //老师人数
				holder.teacherRateView  = (TextView) convertView.findViewById(R.id.tvTeacherRate); //老师考勤率
				holder.childRateView  = (TextView) convertView.findViewById(R.id.tvChildRate);   //儿童考勤率
				holder.attendTeacherView  = (TextView) convertView.findViewById(R.id.tvAttendTeacher); //老师
				holder.attendChildView  = (TextView) convertView.findViewById(R.id.tvAttendChild); //儿童
				holder.detailView  = (TextView) convertView.findViewById(R.id.tvDetail);           //查看详情
				holder.teacherCircleView  = (CircleProgressView) convertView.findViewById(R.id.teacherCircleView); //老师圆形图
				
				holder.childCircleView  = (CircleProgressView) convertView.findViewById(R.id.childCircleView); //儿童圆形图
				 holder.childLayout  = (RelativeLayout) convertView.findViewById(R.id.rlChild);   //儿童区域
				 holder.teacherLayout  = (RelativeLayout) convertView.findViewById(R.id.rlTeacher); //老师区域
				 holder.noTeacherCardView  = (TextView) convertView.findViewById(R.id.tvNoCard);   //老师没绑定
				 holder.noChildCardView  = (TextView) convertView.findViewById(R.id.tvNoChildCard); //儿童没绑定
				convertView.setTag(holder);
			}else{
				holder =(Holder)convertView.getTag();
			}
			final SchoolAttendance  schoolAttendance = mAttendance.get(position);
			// 显示老师没绑定视图
			if(schoolAttendance.getTotalTeacher()>schoolAttendance.getTeacherNumber()){
				String noTeacherCard = "  "+(schoolAttendance.getTotalTeacher()-schoolAttendance.getTeacherNumber()) + " 名老师未绑定考勤卡";
				holder.noTeacherCardView.setText(noTeacherCard);
				holder.noTeacherCardView.setVisibility(View.VISIBLE);
			}else{
				holder.noTeacherCardView.setVisibility(View.GONE);
			}
			
			// 显示儿童没绑定视图
			if(schoolAttendance.getTotalChild()>schoolAttendance.getChildNumber()){
				String noChildCard = "  "+(schoolAttendance.getTotalChild()-schoolAttendance.getChildNumber()) + " 名孩子未绑定考勤卡";
				holder.noChildCardView.setText(noChildCard);
				holder.noChildCardView.setVisibility(View.VISIBLE);
			}else{
				holder.noChildCardView.setVisibility(View.GONE);
			}

			Log.e("适配器中搜索框输入的内容",searchChar);

			//高亮模糊字段
				if(searchChar.equals("")){
					holder.schoolNameView.setText(schoolAttendance.getSchoolName());
				}else {

					// searchChar is non-empty only while filtering, so this name is non-null and
					// contains it; the span covers the first occurrence. Example: name "ABCD" with
					// search "BC" colours indices 1 up to but not including 3.
					int startIndex = schoolAttendance.getSchoolName().indexOf(searchChar);
					int endIndex = startIndex + searchChar.length();
					SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(schoolAttendance.getSchoolName());
					spannableStringBuilder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.grass_green)), startIndex, endIndex,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.schoolNameView.setText(spannableStringBuilder);

				}

			holder.classNumberView.setText("班级数："+schoolAttendance.getClassNumber()); //班级数
			holder.teacherNumberView.setText("  老师 "+schoolAttendance.getTeacherNumber()+"人");  //老师数量
			holder.childNumberView.setText("  孩子 "+schoolAttendance.getChildNumber()+"人");    //儿童数量
			
			String teacherCount = String.format("出勤人数：<font color='#4cb4fa'>%s</font>",schoolAttendance.getAttendanceTeacher());  //老师出勤人数
			holder.attendTeacherView.setText(Html.fromHtml(teacherCount));
			
			String childCount = String.format("出勤人数：<font color='#4DD0C8'>%s</font>",schoolAttendance.getAttendanceChild());//儿童出勤人数
			holder.attendChildView.setText(Html.fromHtml(childCount));
			// A zero or negative teacher count shows 0% and an empty ring instead of dividing by
			// zero.
			if(schoolAttendance.getTeacherNumber() <=0){     //如果老师数量为0   （出勤率为0%）
				holder.teacherRateView.setText("0%");    //老师出勤率
				holder.teacherCircleView.setProgress(0,100); //老师出勤图
			}else{
				holder.teacherCircleView.setProgress(schoolAttendance.getAttendanceTeacher(),schoolAttendance.getTeacherNumber());  //老师出勤图
				// The rate is attended divided by total, times 100, floored to one decimal.
				// Example: 7 of 9 gives 77.777…, shown as 77.7%.
				float teacherRate = ((float)schoolAttendance.getAttendanceTeacher()/(float)schoolAttendance.getTeacherNumber())*100;
				BigDecimal   b   = new   BigDecimal(teacherRate);  
				holder.teacherRateView.setText(b.setScale(1,   BigDecimal.ROUND_FLOOR)+"%"); //老师出勤率
			}
			if(schoolAttendance.getChildNumber() <=0){  //如果儿童数量为0
				holder.childRateView.setText("0%");  //儿童出勤率
				holder.childCircleView.setProgress(0,100);
			}else{
				holder.childCircleView.setProgress(schoolAttendance.getAttendanceChild(),schoolAttendance.getChildNumber());  //儿童出勤图
				// Uses the same floored one-decimal rate as for teachers; for example, 1 of 3
				// children shows 33.3%.
				float childRate = ((float)schoolAttendance.getAttendanceChild()/(float)schoolAttendance.getChildNumber())*100;
				BigDecimal   b   = new   BigDecimal(childRate);  
				holder.childRateView.setText(b.setScale(1,   BigDecimal.ROUND_FLOOR)+"%"); //儿童出勤率
			}
			
			// Listeners are rebound on every call so each captures the school at the current
			// position, not the one the recycled row showed before.
			holder.detailView.setOnClickListener(new View.OnClickListener() {   //查看详情点击事件
				@Override
				public void onClick(View v) {
					// The detail link and the teacher area both open the detail screen with
					// "teacher"; the child area below passes "child", which opens its class page.
					Intent  intent = new Intent(mContext,AttendanceDetailActivity.class);
					intent.putExtra("from", "teacher");
					intent.putExtra("schoolName", schoolAttendance.getSchoolName()); //园所名字
					intent.putExtra("schoolId", schoolAttendance.getSchoolId());
					mContext.startActivity(intent);
				}
			});

			holder.teacherLayout.setOnClickListener(new View.OnClickListener() {   //老师区域点击事件
				@Override
				public void onClick(View v) {
					Intent  intent = new Intent(mContext,AttendanceDetailActivity.class);
					intent.putExtra("from", "teacher");
					intent.putExtra("schoolName", schoolAttendance.getSchoolName()); //园所名字
					intent.putExtra("schoolId", schoolAttendance.getSchoolId());
					mContext.startActivity(intent);
				}
			});

			holder.childLayout.setOnClickListener(new View.OnClickListener() {   //儿童区域点击事件
				@Override
				public void onClick(View v) {
					Intent  intent = new Intent(mContext,AttendanceDetailActivity.class);
					intent.putExtra("from", "child");
					intent.putExtra("schoolName", schoolAttendance.getSchoolName()); //园所名字
					intent.putExtra("schoolId", schoolAttendance.getSchoolId());
					mContext.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		class Holder{
			TextView  schoolNameView;  //园所名称
			TextView  classNumberView; //班级数
			
			TextView  teacherNumberView;  //老师人数
			TextView  childNumberView;   //儿童人数
			TextView  teacherRateView;   //老师出勤率
			TextView  childRateView;     //儿童出勤率
			TextView  attendTeacherView;  //老师出勤人数
			TextView  attendChildView;   //儿童出勤人数
			TextView   detailView;       //查看详情
			CircleProgressView   teacherCircleView;   //老师圆形进度条
			CircleProgressView   childCircleView;    //儿童圆形进度条
			RelativeLayout   teacherLayout;   //老师区域
			RelativeLayout   childLayout;    //儿童区域
			TextView  noTeacherCardView;    //老师没绑定
			TextView  noChildCardView;     //儿童没绑定
			}
	}
	@Override
	protected void onDestroy() {
		// cancel(true) interrupts a running fetch, and AsyncTask does not call onPostExecute for a
		// cancelled task, so handleResult does not run for it.
		if(null != mGetNewDataTask) {
			mGetNewDataTask.cancel(true);
		}
		super.onDestroy();
	} 

}
