/*
 * Lists the groups returned by ApiClient.getGroupList and opens GroupActivity with the tapped
 * group's id and name and from set to 1; createGroup opens CreateGroupActivity instead. A
 * GetGroupListTask is started in initView and again in every onResume. Its result refills
 * groupBeens, the list shared with the adapter, and switches between the list and the empty view.
 * The adapter's delete callback switches to the empty view.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AllGroupAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 班级主页
 */
public class GroupMainActivity extends BaseActivity {
	private ListView lvGroup;
	private AllGroupAdapter adapter;
	/**
	 * Shared with AllGroupAdapter and refilled in place, so notifyDataSetChanged is enough for the
	 * adapter to see new groups.
	 */
	private List<GroupBean> groupBeens = new ArrayList<GroupBean>();
	private GetGroupListTask getGroupListTask;
	private LinearLayout group_empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_main);
		
		findViews();
		initView();
	}

	/**
	 * find控件
	 */
	private void findViews() {
				lvGroup = (ListView) findViewById(R.id.lvGroup);
				group_empty = (LinearLayout) findViewById(R.id.group_empty);

	}

	/**
	 * init控件
	 */
	private void initView() {

		// When the adapter reports a deletion, the screen switches straight to the empty view
		// without refetching.
		adapter = new AllGroupAdapter(this,getApp(),groupBeens,new OnGroupDeleteListener() {
			
			@Override
			public void onGroupDelete()  {
				lvGroup.setVisibility(View.GONE);
				group_empty.setVisibility(View.VISIBLE);
			}
		});
		lvGroup.setAdapter(adapter);

		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(GroupMainActivity.this,GroupActivity.class);
				// position indexes groupBeens directly, the same list the adapter was given, so
				// row and group line up.
				intent.putExtra("groupId",groupBeens.get(position).getGroupId());
				intent.putExtra("groupName",groupBeens.get(position).getGroupName());
				intent.putExtra("from",1);//1:groupMain  2:group activity
				startActivity(intent);
			}
		});

		// onResume follows onCreate, so a first start issues this fetch and a second one from
		// onResume; each replaces the list contents when it arrives.
		getGroupListTask = new GetGroupListTask();
		getGroupListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen, for example after creating or editing a group, reloads the
		// list.
		getGroupListTask = new GetGroupListTask();
		getGroupListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 返回键
	 *
	 * @param v
	 */
	public void back(View v) {
		finish();
	}
	
	public void createGroup(View v){
		Intent intent = new Intent(this,CreateGroupActivity.class);
		intent.putExtra("from",1);//1:create 2:edit
		startActivity(intent);
	}


	public class GetGroupListTask extends AsyncTask<String,Exception,Result>{

		@Override
		protected Result doInBackground(String... params) {
			return  loadGroupList(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleGroupList(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected Result loadGroupList(String... params){
			Result result =null;

			try {
				// An exception leaves result null, which leads to the failure toast.
				result = ApiClient.getGroupList(getApp());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void handleGroupList(Result result){
			super.onPostExecute(result);
			if(result != null && result.entity != null){
				// 32101 carries the group array, and 32100 shows the empty view. Any other code
				// leaves the views as they were; a null result shows a toast.
				if(result.getCode().equals("32101")){
					// 班级
					try {
						// The list is cleared only for code 32101, so other codes keep the groups
						// already shown.
						groupBeens.clear();
						JSONArray jsonArray = (JSONArray) result.entity;
						List<GroupBean> beanList = GroupBean.parse(jsonArray);
				        groupBeens.addAll(beanList);
						// An empty array under 32101 also shows the empty view.
						if (groupBeens.size() > 0){
							lvGroup.setVisibility(View.VISIBLE);
							group_empty.setVisibility(View.GONE);
						}else{
							lvGroup.setVisibility(View.GONE);
							group_empty.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(result.getCode().equals("32100")){
					lvGroup.setVisibility(View.GONE);
					group_empty.setVisibility(View.VISIBLE);
				}
			}else if(result == null){
				Toast.makeText(GroupMainActivity.this, "获取群组失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public interface OnGroupDeleteListener {
		void onGroupDelete();
	}
}
