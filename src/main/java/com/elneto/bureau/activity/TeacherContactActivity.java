/*
 * Shows a school's teacher phone list fetched from the server, lets the user filter it by name,
 * and opens the dialer when a row is tapped. The school id and name arrive as intent extras.
 * initView wires the pull-to-refresh list, starts the first load and attaches the search watcher.
 * GetNewDataTask calls ApiClient.getTeacherPhone off the main thread, and its showResult fills
 * phoneList (the full list) and searchList (the filtered copy the adapter displays). Only one of
 * the loading, list and error views shows at a time, and the error view's reload button starts a
 * fresh non-refresh load.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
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
import com.elneto.bureau.adapter.PhoneContactAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.PhoneContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TeacherContactActivity extends BaseActivity {
	private PullToRefreshListView phone_list;
	private ListView listView;
	private LinearLayout llError;
	private RelativeLayout rlGetting;
	GetNewDataTask mGetNewDataTask;
	/**
	 * Full list from the last successful load; the search watcher filters from it but never
	 * changes it.
	 */
	private List<PhoneContact> phoneList;
	private PhoneContactAdapter adapter;
	/**
	 * The list the adapter is bound to; it is cleared and refilled in place, never replaced, so
	 * adapter.notifyDataSetChanged picks up the new rows.
	 */
	private List<PhoneContact> searchList=new ArrayList<>();
	private EditText etSearch;
	private String searchChar = "";
	private TextView tvSchoolName;
	private String schoolId;
	private String schoolName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_contact);
		schoolId = getIntent().getStringExtra("schoolId");
		schoolName = getIntent().getStringExtra("schoolName");
		findViews();
		initView();
	}
	private void findViews() {
		phone_list = (PullToRefreshListView)findViewById(R.id.phone_list);
		llError = (LinearLayout)findViewById(R.id.webview_error);
		rlGetting = (RelativeLayout)findViewById(R.id.getting);
		etSearch = (EditText)findViewById(R.id.etSearch);
		tvSchoolName = (TextView)findViewById(R.id.tvSchoolName);
	}
	private void initView(){
		tvSchoolName.setText(schoolName);
		listView = phone_list.getRefreshableView();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		phone_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		phoneList = new ArrayList<>();
		// The adapter gets searchList rather than phoneList, so loading and filtering both show
		// their result by refilling that one list.
		adapter = new PhoneContactAdapter(this, searchList);
		
		phone_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mGetNewDataTask = new GetNewDataTask(true);
				// Runs on the thread pool so the task is not serialized behind other AsyncTasks on
				// the default serial executor.
				mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
				
			}
		});
		phone_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats position as one past the index in searchList, as the list's
				// header takes the first row. ACTION_DIAL only opens the dialer with the number
				// filled in; it does not place the call.
				Intent mIntentCall = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+searchList.get(position-1).getPhone()));
				startActivity(mIntentCall);
			}
		});
		phone_list.setAdapter(adapter);
		
		// The initial load passes false, so the full-screen loading view shows and no delay is
		// added before the request.
		mGetNewDataTask = new GetNewDataTask(false);
		mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
		
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					String ss=s.toString();
					// Whitespace-only text counts as empty and restores the whole list. Otherwise
					// the untrimmed text is matched as a case-sensitive substring of each name, so
					// "Li" keeps "Wang Li" but "li" drops it; contacts with a null name never
					// match.
					if(ss!=null && !ss.trim().equals("")){
						searchList.clear();
						for (PhoneContact phoneContact : phoneList) {
							if(phoneContact.getName() !=null && phoneContact.getName().contains(ss)){
								searchList.add(phoneContact);
							}
						}
						searchChar = ss;
						adapter.notifyDataSetChanged();
					}else{//恢复全部
						searchList.clear();
						searchList.addAll(phoneList);
						searchChar = "";
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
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
	}
	/**
	 * Hides both the list and the loading view and shows the error panel; each call sets the
	 * reload listener again, replacing the previous one.
	 */
	private void setErrorView() {
		listView.setVisibility(View.GONE);
		rlGetting.setVisibility(View.GONE);
		llError.setVisibility(View.VISIBLE);
		llError.findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mGetNewDataTask = new GetNewDataTask(false);
						mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
					}
				});
	}
	private class GetNewDataTask extends AsyncTask<Object, Object, Result> {

		/**
		 * True for pull-to-refresh: no loading overlay is shown, and a two-second wait comes
		 * before the request.
		 */
		boolean refresh = false;

		public GetNewDataTask(boolean refresh) {
			super();
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			if (!refresh) {
				rlGetting.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Result doInBackground(Object... params) {
			return fetchTeacherPhones((Integer[])params);
		}

		@Override
		protected void onPostExecute(Result result) {
			showResult(result);
		}

		protected void showResult(Result result) {
			// Clearing the search box runs the watcher synchronously first, resetting searchList
			// to the old phoneList; the rows filled below then replace it, so a load always ends
			// unfiltered.
			etSearch.setText("");
			if(result != null && result.entity != null){	
				// Only this response code is treated as success; any other code shows the error
				// view and toasts the server's message.
				if(result != null && result.getCode().equals("40804")){
					llError.setVisibility(View.GONE);
					rlGetting.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					try {
						JSONArray mjArray = (JSONArray)result.entity;
						if(mjArray !=null){
							phoneList.clear();
							phoneList.addAll(PhoneContact.parse(mjArray));
							searchList.clear();
							searchList.addAll(phoneList);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						// A parse failure empties both lists, so no stale rows are left behind the
						// error view.
						phoneList.clear();
						searchList.clear();
						adapter.notifyDataSetChanged();
						
						setErrorView();
					}
				}else{
					setErrorView();
					Toast.makeText(TeacherContactActivity.this,result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}else{
				setErrorView();
			}
			// Reached on every path, so the pull-to-refresh header stops spinning even after an
			// error.
			phone_list.onRefreshComplete();
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			// Exceptions published from fetchTeacherPhones switch to the error view early;
			// onPostExecute then receives a null result and shows the error view again.
			if (values != null && values.length > 0 && values[0] instanceof Exception) {
				((Exception) values[0]).printStackTrace();
				setErrorView();
			}
		}

		protected Result fetchTeacherPhones(Integer... params) {
			Result result = null;
			try {
				if(refresh){
					Thread.sleep(2000);
				}
				 result = ApiClient.getTeacherPhone(
						getApp(), schoolId);
			} catch (Exception e) {
				publishProgress(e);
				e.printStackTrace();
			}
			return result;
		}
	}
	public void back(View v) {
		finish();
	}
	@Override
	protected void onDestroy() {
		if(mGetNewDataTask!=null){
			// cancel(true) interrupts the worker thread, which ends a refresh's sleep, and a
			// cancelled AsyncTask skips onPostExecute, so no views are touched after destroy.
			mGetNewDataTask.cancel(true);
		}
		super.onDestroy();
	}
}
