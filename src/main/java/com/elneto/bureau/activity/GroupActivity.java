/*
 * Shows the members of one group, fetched from the server, as a list sorted by pinyin that can be
 * filtered by typed text and jumped through with a letter side bar. Each load goes through
 * refresh(), which clears the filter and starts a GetMateTask only when none is running. The task
 * calls ApiClient.getClustorDetail in the background, then refills mMates (the full list) and
 * mMatesSelected (the shown list), sorts, and installs a new adapter. The filter rebuilds
 * mMatesSelected from mMates, and the edit button hands mMates to CreateGroupActivity.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.GroupAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.GroupTeacherBean;
import com.elneto.bureau.utils.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 班级
 */
public class GroupActivity extends BaseActivity {

	private EditText filterEdit;
	private SideBar sidebar;
	private PullToRefreshListView plTeacher;
	private GroupAdapter adapter;
	private GetMateTask mGetMateTask;
	/**
	 * Full member list from the last load; it is the source the filter reads from and the list
	 * passed to the edit screen.
	 */
	private ArrayList<GroupTeacherBean> mMates = new ArrayList<GroupTeacherBean>();
	/**
	 * The list the adapter displays, which is the filtered subset of mMates kept in sorted order;
	 * the adapter holds this same object, so it is changed in place and then announced with
	 * notifyDataSetChanged.
	 */
	private List<GroupTeacherBean> mMatesSelected = new ArrayList<GroupTeacherBean>();
	private TextView tvGroupName;
	private String groupName;
	private String groupId;
	private RelativeLayout rlLoading;
	private LinearLayout llError;
	private View rlContent;
	private TextView tvEditGroup;

	/**
	 * Read from the "from" extra with default 1; the value 2 hides the edit button.
	 */
	private int from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group);

		from = getIntent().getIntExtra("from", 1);
		groupName = getIntent().getStringExtra("groupName");
		groupId = getIntent().getStringExtra("groupId");

		findViews();
		initView();
		// onResume runs right after this and calls refresh(false), but refresh starts no second
		// task while this first one is still pending or running.
		refresh(true);
	}

	/**
	 * find控件
	 */
	private void findViews() {
		tvGroupName = (TextView) findViewById(R.id.name);
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		llError = (LinearLayout) findViewById(R.id.llError);
		rlContent = findViewById(R.id.rlContent);
		filterEdit = (EditText) findViewById(R.id.filter_edit);
		plTeacher = (PullToRefreshListView) findViewById(R.id.plTeacher);
		tvEditGroup = (TextView) findViewById(R.id.tvEditGroup);
	}

	/**
	 * init控件
	 */
	private void initView() {
		// Opened with from 2, so the edit entry is hidden.
		if (from == 2) {
			tvEditGroup.setVisibility(View.GONE);
		}
		tvGroupName.setText(groupName);
		plTeacher.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		String refreshingLabel = getString(R.string.refresh_more);
		plTeacher.setRefreshingLabel(refreshingLabel, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		plTeacher.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		ListView lvTeacher = plTeacher.getRefreshableView();
		// setOverScrollMode exists from API level 9 on, hence the version check.
		if (Build.VERSION.SDK_INT >= 9) {
			lvTeacher.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		plTeacher.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down reloads without hiding the list behind the loading view.
				refresh(false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});

		sidebar = (SideBar) findViewById(R.id.sidebar);
		TextView dialog = (TextView) findViewById(R.id.floating_header);
		sidebar.setTextView(dialog);

		// 设置SideBar的onTouchingLetterChangedListener
		sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					ListView lvTeacher = plTeacher.getRefreshableView();
					lvTeacher.setSelection(position + 1);
				}
			}
		});

		filterEdit = (EditText) findViewById(R.id.filter_edit);
		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				try {
					String str = s.toString();

					// A non-blank query keeps items whose teacher name or garden contains the text
					// as a case-sensitive substring; for example "an" matches "Hannah" but not
					// "Anna". A blank query restores every item.
					if (str != null && !str.trim().equals("")) {
						mMatesSelected.clear();

						for (GroupTeacherBean item : mMates) {
							if ((item.getTeacherName() != null && item
									.getTeacherName().contains(s))
									|| (item.getTeacherGarden() != null && item
											.getTeacherGarden().contains(s))) {
								mMatesSelected.add(item);
							}
						}

						sort();

						adapter.notifyDataSetChanged();
					} else {
						mMatesSelected.clear();
						mMatesSelected.addAll(mMates);

						sort();

						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					// Exceptions are printed and swallowed so a bad filter pass does not end the
					// screen.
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

		llError.findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hides the error panel, then reloads with the loading view shown.
						llError.setVisibility(View.GONE);
						refresh(true);
					}
				});

		tvEditGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupActivity.this,
						CreateGroupActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("groupId", groupId);
				intent.putExtra("groupName", groupName);
				// Passes the full mMates list, not the filtered one, as the "checked" extra.
				intent.putParcelableArrayListExtra("checked", mMates);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the edit screen reloads the members so changes made there appear.
		refresh(false);
	}

	private void refresh(boolean showLoading) {
		// Resets the query so the reloaded list is shown unfiltered.
		filterEdit.setText("");

		// A new task starts only when there is none yet or the last one has finished; calls made
		// during a load are dropped.
		if (mGetMateTask == null
				|| mGetMateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			// 更新老师列表
			mGetMateTask = new GetMateTask(showLoading);
			// The thread pool executor lets this run alongside other AsyncTasks instead of queuing
			// on the serial default executor.
			mGetMateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * This and the next two methods each leave exactly one of content, error and loading visible.
	 */
	private void showLoading() {
		rlContent.setVisibility(View.GONE);
		llError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
	}

	private void showContent() {
		rlContent.setVisibility(View.VISIBLE);
		llError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
	}

	private void showError() {
		rlContent.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		llError.setVisibility(View.VISIBLE);
	}

	/**
	 * 排序
	 */
	private void sort() {
		// 根据a-z进行排序源数据
		Collections.sort(mMatesSelected, new Comparator<GroupTeacherBean>() {
			@Override
			public int compare(GroupTeacherBean one, GroupTeacherBean another) {

				// Entries whose first pinyin is '#' sort after all others; the rest compare by
				// full pinyin string, so "li" comes before "wang", and '#' against 'a' gives 1,
				// putting '#' later. Any exception, for example a null pinyin, leaves 0 and the
				// pair counts as equal.
				int result = 0;

				try {
					if (one.getFirstPinYin() == '#') {
						result = another.getFirstPinYin() == '#' ? 0 : 1;
					} else if (another.getFirstPinYin() == '#') {
						result = -1;
					} else if (one != null && another != null) {
						result = one.getPinYin().compareTo(another.getPinYin());
					}
				} catch (Exception ex) {
				}

				return result;
			}
		});
	}

	/**
	 * 更新该班级所有老师列表
	 */
	private class GetMateTask extends AsyncTask<Integer, Exception, Result> {
		/**
		 * Decides whether onPreExecute switches to the loading view.
		 */
		boolean showLoading = false;

		public GetMateTask(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected Result doInBackground(Integer... arg0) {
			return loadClusterDetail(arg0);
		}

		protected Result loadClusterDetail(Integer... arg0) {
			// On failure the result stays null, which handleResult turns into the error panel.
			Result result = null;

			try {
				result = ApiClient.getClustorDetail(getApp(), groupId);
			} catch (Exception e) {
				publishProgress(e);

				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			// Both lists are cleared first so a reload replaces the members rather than appending
			// to them.
			mMates.clear();
			mMatesSelected.clear();

			if (result != null && result.entity != null) {
				try {
					// Only code 32102 fills the lists; any other code with a non-null entity still
					// builds the adapter over the now-empty list and shows the content view.
					if ("32102".equals(result.getCode())) {
						JSONObject json = (JSONObject) result.entity;

						if (json != null) {
							List<GroupTeacherBean> arrayList = new ArrayList<GroupTeacherBean>();
							// When the "user" key is absent, the group loads as empty.
							final String key_list = "user";
							if (json.has(key_list)) {

								arrayList = GroupTeacherBean.parse(json
										.getJSONArray(key_list));
							}
							mMates.addAll(arrayList);
							mMatesSelected.addAll(arrayList);

							sort();
						}
					}

					// A new adapter is made on each load, replacing the one the filter and side
					// bar use.
					adapter = new GroupAdapter(GroupActivity.this, mMatesSelected);
					plTeacher.setAdapter(adapter);

					showContent();
				} catch (Exception e) {
					// A cast or parse failure shows the error panel.
					showError();

					e.printStackTrace();
				}
			} else {
				showError();
			}

			// Stops the pull-to-refresh indicator in every branch.
			plTeacher.onRefreshComplete();
		}

		@Override
		protected void onPreExecute() {

			if (showLoading) {
				showLoading();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mGetMateTask != null) {
			// cancel(true) may interrupt the running request, and a cancelled AsyncTask skips
			// onPostExecute, so no views are touched after destruction.
			mGetMateTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

}
