/*
 * Lets the user search enrollment schools by keyword, page through the results and switch each
 * school's enrollment on or off. While the search box is blank, past keywords read from
 * ListDataSave are shown. A search click, a history tap or a pull-down refresh runs GetSearchTask
 * for page 1, which replaces searchList, installs a new SearchAdapter and, on success, saves the
 * keyword. Scrolling to the footer runs GetMoreDataTask, which appends page mPage + 1 for the
 * keyword held in text, and TurnOnOffTask updates the open flag of rows in searchList. The tasks
 * change searchList, mPage, isLoading and the footer only in onPostExecute on the main thread, and
 * paging and toggling refresh mSearchAdapter, which only a successful search creates.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.EnrollSchool;
import com.elneto.bureau.utils.ListDataSave;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchSchoolActivity extends BaseActivity {
	private static final String TAG = SearchSchoolActivity.class.getSimpleName();
	private EditText etSearch;
	private PullToRefreshListView lvSearch;
	private ListView lvSearchListView;
	private LinearLayout llSearchHistory;
	private TextView tvClearAll;
	private ListView lvSearchHistory;
	private SearchHistoryAdapter mSearchHistoryAdapter;
	private SearchAdapter mSearchAdapter;
	/**
	 * The same list object is handed to SearchHistoryAdapter, so it must be changed in place
	 * (clear, addAll, remove) rather than reassigned, or the adapter would keep showing the old
	 * list.
	 */
	private List<String> searchHistoryList = new ArrayList<String>();
	/**
	 * Backing list of every SearchAdapter created; the search clears it, paging appends to it, and
	 * toggling and onActivityResult edit its items.
	 */
	private List<EnrollSchool> searchList = new ArrayList<EnrollSchool>();
	/**
	 * Last started paging task, kept so the scroll listener starts at most one at a time and a new
	 * search can cancel a pending one.
	 */
	private GetMoreDataTask getMoreDataTask;
	/**
	 * True only after a non-empty page arrives; while false, reaching the list end starts no
	 * further paging until a new search.
	 */
	private boolean isLoading = false;
	private View pullUpfooterView;
	/**
	 * Last page number added to searchList; a search resets it to 1 and each non-empty extra page
	 * raises it by one.
	 */
	private int mPage = 1;
	private View finish_load;
	private View upLoading;
	private View no_search_notice;
	private View no_class_notice;
	/**
	 * Keyword shared by pull-down refresh and paging; empty means no search is active, so refresh
	 * just stops its indicator.
	 */
	private String text = "";

	/**
	 * Binds the views, loads the saved history into its adapter and wires refresh, end-of-list
	 * paging, history clicks and the blank-text check that switches back to the history view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_school);
		etSearch = (EditText) findViewById(R.id.etSearch);
		lvSearch = (PullToRefreshListView) findViewById(R.id.lvSearch);

		llSearchHistory = (LinearLayout) findViewById(R.id.llSearchHistory);
		tvClearAll = (TextView) findViewById(R.id.tvClearAll);
		lvSearchHistory = (ListView) findViewById(R.id.lvSearchHistory);
		ListDataSave mSave = new ListDataSave(this);
		searchHistoryList = mSave.getDataList();
		mSearchHistoryAdapter = new SearchHistoryAdapter(this, searchHistoryList);
		lvSearchHistory.setAdapter(mSearchHistoryAdapter);

		lvSearchListView = lvSearch.getRefreshableView();

		// 下拉刷新
		lvSearch.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lvSearch.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh repeats the page-1 search for the current keyword; without one, the
				// indicator must still be stopped or it would keep spinning.
				if (!TextUtils.isEmpty(text)) {
					new GetSearchTask(text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					lvSearch.onRefreshComplete();
				}
			}
		});

		// The footer holds two children: finish_load marks the end of results and upLoading shows
		// paging progress; the handlers switch between them.
		pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);

		finish_load = pullUpfooterView.findViewById(R.id.finish_load);

		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);

		// Added before any adapter is set, which older Android ListView versions require, and
		// hidden until paging or an empty result needs it.
		lvSearchListView.addFooterView(pullUpfooterView);

		pullUpfooterView.setVisibility(View.GONE);

		lvSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the added footer, so the last position is the footer row;
				// paging starts only once the user stops scrolling with it in view and more pages
				// may exist.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
						&& isLoading) {
					pullUpfooterView.setVisibility(View.VISIBLE);
					finish_load.setVisibility(View.GONE);
					upLoading.setVisibility(View.VISIBLE);
					// A task that is not RUNNING (pending or finished) is replaced; while one
					// runs, further idle events at the list end are ignored.
					if (getMoreDataTask == null) {
						getMoreDataTask = new GetMoreDataTask();
						getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
						getMoreDataTask = new GetMoreDataTask();
						getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// 设置刷新标签
		String label = getString(R.string.refresh_more);

		lvSearch.setRefreshingLabel(label, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

		lvSearch.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

		tvClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears both the shown list and the stored history, so a later reload from
				// ListDataSave stays empty.
				searchHistoryList.clear();
				mSearchHistoryAdapter.notifyDataSetChanged();
				ListDataSave mSave1 = new ListDataSave(SearchSchoolActivity.this);
				mSave1.clear();
			}
		});

		lvSearchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Setting non-blank text does not trigger the blank-text branch of the watcher, so
				// the history view stays until the search result switches views.
				etSearch.setText(searchHistoryList.get(position));
				text = searchHistoryList.get(position);
				new GetSearchTask(searchHistoryList.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String item = s.toString();
				// Only a blank box is handled here; typing a keyword searches nothing until
				// searchClick.
				if (item == null || item.trim().equals("")) {
					text = "";
					llSearchHistory.setVisibility(View.VISIBLE);
					lvSearch.setVisibility(View.GONE);
					// History is re-read because successful searches save keywords only to
					// storage, not to this in-memory list.
					searchHistoryList.clear();
					ListDataSave mSave = new ListDataSave(SearchSchoolActivity.this);
					List<String> searchHistory = mSave.getDataList();
					searchHistoryList.addAll(searchHistory);
					mSearchHistoryAdapter.notifyDataSetChanged();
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
	 * Handles the return from the detail screen opened with request code 18741 and copies an
	 * edited school name into the matching rows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 18741: request code used when opening a school's enrollment info
		if (requestCode == 18741 && resultCode == Activity.RESULT_OK) {
			String schoolId = data.getStringExtra("mSchoolId");
			// A missing id or name leaves the list untouched.
			if (TextUtils.isEmpty(schoolId) || TextUtils.isEmpty(data.getStringExtra("mSchoolName"))) {
				return;
			} else {
				// Every row with the id is renamed, not just the first.
				for (EnrollSchool item : searchList) {
					if (item.getSchoolId().equals(schoolId)) {
						item.setSchoolName(data.getStringExtra("mSchoolName"));
						mSearchAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public void back(View view) {
		finish();
	}

	/**
	 * The trimmed keyword is stored in text before searching so that refresh and paging reuse it;
	 * a blank box does nothing.
	 */
	public void searchClick(View view) {
		text = etSearch.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			new GetSearchTask(text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Runs page 1 of a search for the keyword given to the constructor and rebuilds the result
	 * list from it.
	 */
	private class GetSearchTask extends AsyncTask<String, Integer, Result> {
		private String keyword;

		public GetSearchTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected Result doInBackground(String... args) {
			// The varargs are unused; execute is called with none and search reads the keyword
			// field.
			return search(args);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleSearchResult(result);
		}

		protected Result search(String... args) {
			Result result = null;
			try {
				// Any exception from the API call yields null, which the handler reports as a
				// network error.
				result = ApiClient.getEnrollSchoolList(getApp(), keyword, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleSearchResult(Result result) {
			if (result != null) {
				// 60002 is the only code this handler treats as success, and it also needs a
				// non-null entity; anything else shows the server message.
				if (result.getCode().equals("60002") && result.entity != null) {
					// cancel(false) makes AsyncTask skip onPostExecute, so a late page for an
					// earlier keyword is not appended to the list cleared below.
					if (getMoreDataTask != null) {
						getMoreDataTask.cancel(false);
						getMoreDataTask = null;
					}
					try {
						searchList.clear();
						JSONArray jsonArray = (JSONArray) result.entity;
						Gson gson = new Gson();
						List<EnrollSchool> listSchools = gson.fromJson(jsonArray.toString(), new TypeToken<List<EnrollSchool>>() {
						}.getType());
						if (listSchools != null) {
							if (listSchools.size() > 0) {
								searchList.addAll(listSchools);
								// Example: 20 schools returned gives mPage 1 and isLoading true,
								// so the next scroll to the footer asks for page 2.
								mPage = 1;
								mSearchHistoryAdapter.notifyDataSetChanged();
								isLoading = true;
								finish_load.setVisibility(View.GONE);
								upLoading.setVisibility(View.VISIBLE);
								pullUpfooterView.setVisibility(View.GONE);
							} else {
								// An empty first page shows the end marker at once and disables
								// paging.
								isLoading = false;
								finish_load.setVisibility(View.VISIBLE);
								upLoading.setVisibility(View.GONE);
								pullUpfooterView.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 加入到搜索纪录
					ListDataSave mSave = new ListDataSave(SearchSchoolActivity.this);
					// Only a successful search is saved to history, even if parsing failed and the
					// list stays empty.
					mSave.setSaveItem(keyword);
					llSearchHistory.setVisibility(View.GONE);
					lvSearch.setVisibility(View.VISIBLE);
					// A fresh adapter is set on every successful search, replacing the one that
					// paging and toggling refresh.
					mSearchAdapter = new SearchAdapter(SearchSchoolActivity.this, searchList);
					lvSearch.setAdapter(mSearchAdapter);
				} else {
					Toast.makeText(SearchSchoolActivity.this, result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(SearchSchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			// Reached on every path, so the pull-down indicator stops even after an error.
			lvSearch.onRefreshComplete();
		}
	}

	/**
	 * Shows saved keywords; each row has a button that deletes that keyword from the list and
	 * storage.
	 */
	private class SearchHistoryAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> schooles;

		public SearchHistoryAdapter(Context context, List<String> content) {
			this.mContext = context;
			this.schooles = content;
		}

		@Override
		public int getCount() {
			return schooles.size();
		}

		@Override
		public Object getItem(int position) {
			return schooles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String schoolName = schooles.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.search_history_item, null);
				holder.schoolNameView = (TextView) convertView.findViewById(R.id.tvSchoolName);
				holder.clearButton = (ImageView) convertView.findViewById(R.id.clear);
				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.llEnroll);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.schoolNameView.setText(schoolName);
			// The listener is set on every bind because rows are reused, so it always captures
			// this position's keyword.
			holder.clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchHistoryList != null && searchHistoryList.size() > 0) {
						// Removal is by value, so with duplicate keywords only the first equal
						// entry goes; the whole remaining list is then written back to storage.
						searchHistoryList.remove(schoolName);
						mSearchHistoryAdapter.notifyDataSetChanged();
						ListDataSave mSave = new ListDataSave(SearchSchoolActivity.this);
						mSave.setDataList(searchHistoryList);
					}
				}
			});

			return convertView;
		}

		class Holder {
			TextView schoolNameView;
			ImageView clearButton;
			RelativeLayout itemLayout;
		}

	}

	/**
	 * Shows each school with its enrollment state, counts and dates, an on/off button and a tap
	 * target that opens the detail screen.
	 */
	private class SearchAdapter extends BaseAdapter {
		private Context mContext;
		private List<EnrollSchool> schoolList;

		public SearchAdapter(Context context, List<EnrollSchool> schools) {
			this.mContext = context;
			this.schoolList = schools;
		}

		@Override
		public int getCount() {
			return schoolList.size();
		}

		@Override
		public Object getItem(int position) {
			return schoolList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EnrollSchool school = schoolList.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.enroll_school_item, null);
				holder.schoolNameView = (TextView) convertView.findViewById(R.id.tvSchoolName);
				holder.stateView = (TextView) convertView.findViewById(R.id.tvState);
				holder.enrollNumView = (TextView) convertView.findViewById(R.id.tvEnrollNum);
				holder.enrolledNumView = (TextView) convertView.findViewById(R.id.tvEnrolledNum);
				holder.beginTimeView = (TextView) convertView.findViewById(R.id.tvBeginTime);
				holder.endTimeView = (TextView) convertView.findViewById(R.id.tvEndTime);
				holder.onOffButton = (TextView) convertView.findViewById(R.id.btnOnOff);
				holder.enrollLayout = (LinearLayout) convertView.findViewById(R.id.llEnroll);
				holder.viewLayout = (LinearLayout) convertView.findViewById(R.id.llView);
				holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.llContainer);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.schoolNameView.setText(school.getSchoolName());
			// The button's tag holds the value to send, the opposite of the current flag: closed
			// (0) gives tag 1, open gives tag 0, and a closed school hides the enrollment block.
			if (school.isOpen() == 0) {
				holder.onOffButton.setText("启用");
				holder.onOffButton.setTextColor(Color.parseColor("#ffffff"));
				holder.onOffButton.setBackgroundResource(R.drawable.checkbox_on_btn);
				holder.onOffButton.setTag(1);
				holder.enrollLayout.setVisibility(View.GONE);
				holder.stateView.setText("已停用");
			} else {
				holder.onOffButton.setText("停用");
				holder.onOffButton.setTextColor(Color.parseColor("#333333"));
				holder.onOffButton.setBackgroundResource(R.drawable.checkbox_off_btn);
				holder.onOffButton.setTag(0);
				// Enrollment states 0, 1 and 2 map to not started, in progress and ended.
				switch (school.getEnrollState()) {
				case 0:
					holder.stateView.setText("未开始");
					break;
				case 1:
					holder.stateView.setText("报名进行中");
					break;
				case 2:
					holder.stateView.setText("已结束");
					break;
				default:
					break;
				}
				holder.enrollLayout.setVisibility(View.VISIBLE);
				holder.enrollNumView.setText(school.getEnrollNum() + "");
				holder.enrolledNumView.setText(school.getAskForNum() + "");
				holder.beginTimeView.setText(school.getBeginTime());
				holder.endTimeView.setText(school.getEndTime());
			}
			// Turning a school off asks for confirmation first; turning it on sends at once.
			// Example: open 1 gives tag 0, and confirming runs TurnOnOffTask(id, 0).
			holder.onOffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (school.isOpen() == 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SearchSchoolActivity.this);
						builder.setMessage("停用后家长将看不到此条招生信息,是否确认停用?").setCancelable(true)
								.setPositiveButton("停用", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										new TurnOnOffTask(school.getSchoolId(), (Integer) holder.onOffButton.getTag()).executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					} else {
						new TurnOnOffTask(school.getSchoolId(), (Integer) holder.onOffButton.getTag()).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
			// Request code 18741 is the one onActivityResult checks for a renamed school.
			holder.containerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, EnrollStudentInfoActivity.class);
					intent.putExtra("schoolId", school.getSchoolId());
					startActivityForResult(intent, 18741);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView schoolNameView;
			TextView stateView;
			TextView enrollNumView;
			TextView enrolledNumView;
			TextView beginTimeView;
			TextView endTimeView;
			LinearLayout enrollLayout;
			LinearLayout viewLayout;
			LinearLayout containerLayout;
			TextView onOffButton;
		}

	}

	/**
	 * Fetches the page after mPage for the current keyword and appends it to searchList.
	 */
	public class GetMoreDataTask extends AsyncTask<Integer, Integer, Result> {

		@Override
		protected Result doInBackground(Integer... args) {
			return loadMore(args);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleMoreResult(result);
		}

		protected Result loadMore(Integer... args) {
			Result result = null;
			try {
				// Reads text and mPage off the main thread; both change only in onPostExecute
				// handlers.
				result = ApiClient.getEnrollSchoolList(getApp(), text, mPage + 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleMoreResult(Result result) {
			super.onPostExecute(result);
			if (result != null && result.entity != null) {
				if (result.getCode().equals("60002")) {
					try {
						JSONArray jsonArray = (JSONArray) result.entity;
						Gson gson = new Gson();
						List<EnrollSchool> listSchools = gson.fromJson(jsonArray.toString(), new TypeToken<List<EnrollSchool>>() {
						}.getType());
						if (listSchools != null) {
							// Example: after page 1, a reply of 10 schools adds them and sets
							// mPage to 2; an empty page 3 later leaves mPage at 2 and stops
							// paging.
							if (listSchools.size() > 0) {
								searchList.addAll(listSchools);
								mPage++;
								mSearchAdapter.notifyDataSetChanged();
								isLoading = true;
								finish_load.setVisibility(View.GONE);
								upLoading.setVisibility(View.VISIBLE);
								pullUpfooterView.setVisibility(View.GONE);
							} else {
								// An empty page means the results have ended; isLoading false
								// keeps the scroll listener from asking again.
								isLoading = false;
								finish_load.setVisibility(View.VISIBLE);
								upLoading.setVisibility(View.GONE);
								pullUpfooterView.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						isLoading = false;
						finish_load.setVisibility(View.VISIBLE);
						upLoading.setVisibility(View.GONE);
						pullUpfooterView.setVisibility(View.VISIBLE);
					}
				} else {
					// A null result, a null entity, another code or a parse error also stops
					// paging and shows the end marker, until a new search sets isLoading again.
					isLoading = false;
					finish_load.setVisibility(View.VISIBLE);
					upLoading.setVisibility(View.GONE);
					pullUpfooterView.setVisibility(View.VISIBLE);
					Toast.makeText(SearchSchoolActivity.this, result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
				Toast.makeText(SearchSchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			// Stops the pull-down indicator if a refresh was showing while this page loaded.
			lvSearch.onRefreshComplete();
		}
	}

	/**
	 * Sends a school's new open flag and, on success, applies it to the matching rows so the
	 * button and state redraw.
	 */
	public class TurnOnOffTask extends AsyncTask<String, Integer, Result> {

		private String schoolId;

		private int open;

		@Override
		protected Result doInBackground(String... args) {
			return toggle(args);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleToggleResult(result);
		}

		public TurnOnOffTask(String schoolId, int open) {
			this.schoolId = schoolId;
			this.open = open;
		}

		protected Result toggle(String... args) {
			Result result = null;
			try {
				// Any exception from the API call gives null, reported as a network error.
				result = ApiClient.turnOnOff(getApp(), schoolId, open);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleToggleResult(Result result) {
			super.onPostExecute(result);
			if (result != null && result.entity != null) {
				// 60004 is the only success code here, and a non-null entity is required as well;
				// a failure leaves the local flag unchanged.
				if (result.getCode().equals("60004")) {
					try {
						for (EnrollSchool item : searchList) {
							if (item.getSchoolId().equals(schoolId)) {
								// Stores the sent value in the local flag. Every
								// row with that id is updated.
								item.setOpen(open);
							}
						}
						// Redraws the rows so the button text, tag and state match the new flag.
						mSearchAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(SearchSchoolActivity.this, result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(SearchSchoolActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
