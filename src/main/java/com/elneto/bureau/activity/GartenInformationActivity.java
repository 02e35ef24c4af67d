/*
 * Shows one school's details and its class list, fetched with the schoolId from the launching
 * intent. onCreate must run findViews, initHeadView and initView in that order, because initView
 * attaches the header and starts the first load. GetNewDataTask fetches on the thread pool, fills
 * the header views and the shared classes list that GartenInformationAdapter reads, and switches
 * between the loading overlay, the list and the error panel. Pull-to-refresh and the error panel's
 * reload button each start a new task.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.GartenInformationAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.School;
import com.elneto.bureau.views.CircularImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GartenInformationActivity extends BaseActivity{
	private PullToRefreshListView school_list;
	private ListView listView;
	private String schoolId;
	/**
	 * Shared with the adapter by reference; it is cleared and refilled in place so the adapter
	 * keeps seeing the same list.
	 */
	private List<com.elneto.bureau.bean.Class> classes = new ArrayList<>();
	private GartenInformationAdapter gartenInformationAdapter;
	private LinearLayout llError;
	private RelativeLayout rlGetting;
	private TextView tvSchoolName,tvPhone,tvAddress,principalName;
	private CircularImage principal_head_img;
	private TextView tvChildrenNum,tvTeacherNum,tvClassNum;
	GetNewDataTask mGetNewDataTask;
	private View headView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_garten_information);
		schoolId = getIntent().getStringExtra("schoolId");
		findViews();
		initHeadView();
		initView();
	}
	public void findViews(){
		school_list = (PullToRefreshListView) findViewById(R.id.school_list);
		llError = (LinearLayout) findViewById(R.id.webview_error);
		rlGetting = (RelativeLayout) findViewById(R.id.getting);
	}
	public void initHeadView(){
		// Inflated without a parent; initView adds it to the list as a header.
		headView = LayoutInflater.from(this).inflate(R.layout.head_garteninformation_layout,null);
		tvSchoolName = (TextView) headView.findViewById(R.id.tvSchoolName);
		tvPhone = (TextView) headView.findViewById(R.id.tvPhone);
		tvAddress = (TextView) headView.findViewById(R.id.tvAddress);
		principal_head_img = (CircularImage) headView.findViewById(R.id.principal_head_img);
		principalName = (TextView) headView.findViewById(R.id.principalName);
		tvChildrenNum = (TextView) headView.findViewById(R.id.tvChildrenNum);
		tvTeacherNum = (TextView) headView.findViewById(R.id.tvTeacherNum);
		tvClassNum = (TextView) headView.findViewById(R.id.tvClassNum);
	}
	public void back(View view){
		finish();
	}
	public void initView(){
		listView = school_list.getRefreshableView();
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headView);
		// setOverScrollMode is available from API level 9.
		if (Build.VERSION.SDK_INT >= 9) {
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
		// Only a pull down from the top triggers a refresh.
		school_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		gartenInformationAdapter = new  GartenInformationAdapter(this, classes);
		school_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull passes true, which skips the loading overlay because the pull widget
				// shows its own indicator.
				mGetNewDataTask = new GetNewDataTask(true);
				mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		school_list.setAdapter(gartenInformationAdapter);
		mGetNewDataTask = new GetNewDataTask(false);
		mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onDestroy() {
		if (mGetNewDataTask != null) {
			// cancel(true) interrupts the worker, so a pending fetch or refresh delay does not
			// outlive the screen.
			mGetNewDataTask.cancel(true);
		}
		Log.e("退出界面", "推出界面");
		super.onDestroy();
	}

	private void setErrorView() {
		// Hides the list and the loading overlay; each call sets a new reload listener in place of
		// the old one.
		listView.setVisibility(View.GONE);
		rlGetting.setVisibility(View.GONE);
		llError.setVisibility(View.VISIBLE);
		//点击重新加载
		llError.findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reload passes false so the loading overlay shows while the fetch runs.
						mGetNewDataTask = new GetNewDataTask(false);
						mGetNewDataTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
	}
	
	private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
		boolean pullToRefresh;
		ProgressDialog progressDialog;

		public GetNewDataTask(boolean pullToRefresh) {
			this.pullToRefresh = pullToRefresh;
		}

		@Override
		protected void onPreExecute() {
			if(!pullToRefresh){
				rlGetting.setVisibility(View.VISIBLE);		
			}
		}

		@Override
		protected Result doInBackground(Integer... params) {
			return fetchClasses(params);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Fetch errors reach the UI thread here through publishProgress, which lets the error
			// panel be shown.
			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {
				((Exception) values[0]).printStackTrace();
				setErrorView();
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			if (result != null) {
				// Success needs both a non-null entity and code "32002"; the entity is cast to the
				// JSONObject that School.parse reads.
				if (result.entity != null&&result.getCode().equals("32002")) {					
					llError.setVisibility(View.GONE);
					rlGetting.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					try {
						JSONObject obj = (JSONObject) result.entity;
						if (obj != null) {
							School school = new School();
							school = School.parse(obj);
							tvSchoolName.setText(" "+school.getName());
							tvPhone.setText("电话:"+school.getContact_phone());
							// The address joins the province, city, county and street fields with
							// no separators.
							tvAddress.setText("地址:"+school.getProvince_name()+school.getCity_name()+school.getCounty_name()+school.getAddress());
							ImageLoader.getInstance().displayImage(school.getPrincipal().getPortrait_oss(), principal_head_img,GroupApplication.defaultPrincipalOptions);
							principalName.setText(school.getPrincipal().getName());
							tvClassNum.setText(""+school.getClassnumber());
							tvTeacherNum.setText(""+school.getTeachernumber());
							tvChildrenNum.setText(""+school.getChildnumber());
							classes.clear();
							classes.addAll(school.getClasses());
							gartenInformationAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						// Any parse failure empties the list and shows the error panel instead of
						// a half-filled screen.
						Log.e("获取成长记最新信息数据解析捕获异常", e.toString());
						e.printStackTrace();
						classes.clear();
						gartenInformationAdapter.notifyDataSetChanged();
						setErrorView();
					}
				} else {
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(GartenInformationActivity.this, result.getMessage(),
							0).show();
					setErrorView();
				}
			} 
			// Runs for every outcome, including a null result, so the pull indicator always stops.
			school_list.onRefreshComplete();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		protected Result fetchClasses(Integer... params) {
			Result result = null;
			try {
				if (pullToRefresh) {
					// A pull waits 2000 ms before fetching.
					Thread.sleep(2000);
				}
				result = ApiClient.getClasses(
						getApp(),schoolId);
			} catch (Exception e) {
				// After reporting the failure, null is returned, so handleResult only ends the
				// refresh.
				publishProgress(e);
				e.printStackTrace();
			}
			return result;
		}
	}
}
