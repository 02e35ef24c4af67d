/*
 * Shows the user's groups as a single-choice list and returns the chosen group's id, name and
 * member count with RESULT_OK. The list is fetched on a thread pool from onCreate and again from
 * every onResume, so a first start runs two fetches. A return from the create-group screen also
 * refreshes it. The adapter starts from the incoming groupId and reports each new choice through
 * OnGroupCheckListener, which overwrites the three fields that the finish button sends back. If no
 * group is chosen, finishing is refused with a toast.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ChooseGroupAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ChooseGroupAcitivity extends BaseActivity {

	private TextView tvFinish;
	private ListView lvGroup;
	private ChooseGroupAdapter adapter;
	private List<GroupBean> groupBeens = new ArrayList<>();
	private String groupId;
	private String groupName;
	private int groupNum;
	private LinearLayout group_empty;
	private RelativeLayout rlCreateGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_group_acitivity);
		// May be null when the caller sends no id; null and "" both count as nothing chosen.
		groupId = getIntent().getStringExtra("groupId");
		findViews();
		initView();
	}

	private void findViews() {
		lvGroup = (ListView) findViewById(R.id.lvGroup);
		group_empty = (LinearLayout)findViewById(R.id.group_empty);
		tvFinish = (TextView) findViewById(R.id.tvFinish);
		rlCreateGroup = (RelativeLayout) findViewById(R.id.rlCreateGroup);
	}

	private void initView() {

		tvFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 完成
				if (groupId != null && !groupId.equals("")) {
					Intent intent = new Intent();
					intent.putExtra("groupId", groupId);
					intent.putExtra("groupName", groupName);
					intent.putExtra("groupNum", groupNum);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(ChooseGroupAcitivity.this, "请选择群组",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		// The thread pool lets this fetch run alongside the one started by onResume.
		getGroupListTask = new GetGroupListTask();
		getGroupListTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
	}

	private GetGroupListTask getGroupListTask;

	public class GetGroupListTask extends
			AsyncTask<String, Integer, Result> {
		@Override
		protected Result doInBackground(String... params) {
			return fetchGroups(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleGroupResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Result fetchGroups(String... params) {
			try {
				return ApiClient.getGroupList(getApp());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleGroupResult(Result result) {
			super.onPostExecute(result);
			// A non-null result whose entity is null changes nothing and shows no message.
			if (result != null && result.entity != null) {
				if (result.getCode().equals("32101")) {
					try {
						// Cleared first so overlapping or repeated fetches replace the list rather
						// than append to it.
						groupBeens.clear();
						JSONArray array = (JSONArray) result.entity;
						groupBeens.addAll(GroupBean.parse(array));
						// An empty list shows the empty view together with the create-group row.
						if (groupBeens.size() > 0) {
							lvGroup.setVisibility(View.VISIBLE);
							group_empty.setVisibility(View.GONE);
							rlCreateGroup.setVisibility(View.GONE);
						} else {
							lvGroup.setVisibility(View.GONE);
							group_empty.setVisibility(View.VISIBLE);
							rlCreateGroup.setVisibility(View.VISIBLE);
						}
						// Rebuilt with the current groupId on each fetch, so a choice made before
						// a refresh stays selected.
						adapter = new ChooseGroupAdapter(
								ChooseGroupAcitivity.this, getApp(), groupId,
								groupBeens, new OnGroupCheckListener() {
									@Override
									public void onGroupCheckChanged(
											String id, String groupName,
											int num) {
										groupId = id;
										ChooseGroupAcitivity.this.groupName = groupName;
										groupNum = num;
									}
								});
						lvGroup.setAdapter(adapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (result.getCode().equals("32100")) {
					lvGroup.setVisibility(View.GONE);
					group_empty.setVisibility(View.VISIBLE);
				}
			} else if (result == null) {
				Toast.makeText(ChooseGroupAcitivity.this, "获取群组失败",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Bridge from the adapter's rows back to this activity's selection fields.
	 */
	public interface OnGroupCheckListener {
		void onGroupCheckChanged(String groupId, String groupName, int groupNum);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so a refetch runs here on first start and after
		// returning from the create-group screen.
		getGroupListTask = new GetGroupListTask();
		getGroupListTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
	}

	/** 返回按钮 */
	public void back(View view) {
		finish();
	}

	/** 新建群组 */
	public void createGroup(View view) {
		Intent intent = new Intent(this, CreateGroupActivity.class);
		// Tells the create-group screen it was opened from here.
		intent.putExtra("from", 1);
		startActivity(intent);
	}

}
