/*
 * Shows the signed-in user's bureau entries followed by their one-to-one IM conversations in a
 * single list. GetClassUsersTask fetches user and bureau data for the app's bureau id and stores
 * the users in the application. It then collects the P2P conversations from the IM kit and builds
 * the adapter from both lists; onRestart repeats this. Because the bureau rows come first, the
 * click and context-menu handlers subtract the bureau count from the row position to get a
 * conversation index. A connection listener, registered in onCreate and removed in onDestroy,
 * shows or hides an error bar.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.kit.common.IMPushNotificationHandler;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.lib.presenter.conversation.TribeConversation;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.UserInfo;
import com.elneto.bureau.chat.ChatAllHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 显示所有会话记录
 *
 */
public class ChatHistory extends BaseActivity{

	/**
	 * Filled only by getLastMessage and handed to the adapter, so the adapter and the click
	 * handler index the same list.
	 */
	private List<YWConversation> conversationList = new ArrayList<YWConversation>();

	public   RelativeLayout errorItem;
	public   TextView errorText;

	private ListView listView;
	private ChatAllHistoryAdapter adapter;

	/**
	 * Replaced by each successful fetch; the size of its bureau list is the position of the first
	 * conversation row.
	 */
	private UserInfo users = new UserInfo();


	/**
	 * Set only when the fetch returns exactly one bureau; otherwise it stays null and the contacts
	 * screen receives null.
	 */
	private String groupId = null;
	private String groupName = null;

	private boolean hidden;

	private List<TribeConversation> groups;

	private IYWConnectionListener connectionListener;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_history);
		// When restored with isConflict set, the screen stays empty: no views are bound, no
		// listener is added and nothing is fetched.
		if(savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)){
			return;
		}
		errorItem = (RelativeLayout) findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		addConnectionListener();
		listView = (ListView) findViewById(R.id.chat_list);
		View iv_new_contact = findViewById(R.id.iv_new_contact);
		//获取班级用户信息
		mGetTask = new GetClassUsersTask();
		mGetTask.execute();
		iv_new_contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent in = new Intent(ChatHistory.this,ContactsListActivity.class);
				in.putExtra("groupId",groupId);
				startActivity(in);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
               // With two bureau rows, tapping position 3 gives pos 1, the second conversation.
               // Taps on bureau rows give a negative pos and are ignored. The cast to a P2P body
               // holds because getLastMessage keeps only P2P conversations.
               int pos = position-users.getBureauList().size();
				if(pos>=0){
					YWConversation wtpConversation = conversationList.get(pos);
					YWP2PConversationBody body = (YWP2PConversationBody)wtpConversation.getConversationBody();
					IYWContact contact = body.getContact();

					// Opens the IM chat screen for the other party in the conversation.
					Intent intent = getApp().getIMKit().getChattingActivityIntent(contact.getUserId(), "YOUR_IM_APP_KEY");
					ChatHistory.this.startActivity(intent);
				}

			}
		});

		registerForContextMenu(listView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removing the listener stops connection callbacks from reaching this screen's views after
		// it is destroyed.
		if (connectionListener != null && getApp().getIMKit() != null) {
			getApp().getIMKit().getIMCore().removeConnectionListener(connectionListener);
		}
		connectionListener = null;
		super.onDestroy();
	}

	// The error bar shows while the IM connection is down.
	private void addConnectionListener() {
		connectionListener = new IYWConnectionListener() {
			@Override
			public void onReConnecting() {
			}

			@Override
			public void onReConnected() {
				// The views are changed only inside runnables posted with runOnUiThread, so the
				// callback's own thread never touches them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						errorItem.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onDisconnect(int code, final String info) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						errorText.setText(info);
						errorItem.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		if (getApp().getIMKit() != null) {
			getApp().getIMKit().getIMCore().addConnectionListener(connectionListener);
		}
	}

   private void  getLastMessage(){
	   // Clearing first stops repeated fetches from onRestart from duplicating entries.
	   conversationList.clear();
		List<YWConversation> conversations = getApp().getIMKit().getConversationService().getConversationList();
		//清除桌面icon角标
		getApp().getIMKit().setShortcutBadger(0);
		if(conversations.size()>0){
			for (YWConversation conversation : conversations) {
				if (conversation.getConversationType() == YWConversationType.P2P) {
					conversationList.add(conversation);

				}
			}
		}
   }

    GetClassUsersTask mGetTask;
	@Override
	protected void onRestart() {
		super.onRestart();
		//活动重新启动的时候，重新获取会话列表
		mGetTask = new GetClassUsersTask();
		mGetTask.execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Uses the same offset as the click handler, so the delete menu is inflated only for
		// conversation rows.
		int pos = info.position-users.getBureauList().size();
		if(pos>=0)
		    getMenuInflater().inflate(R.menu.delete_message, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = menuInfo.position-users.getBureauList().size();
		if (pos>=0 && item.getItemId() == R.id.delete_message){
			YWConversation tobeDeleteUser = adapter.getItem(pos);
			onDeleteContact(tobeDeleteUser);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 删除消息/联系人
	 */
	public void onDeleteContact(YWConversation tobeDeleteUser){
		String conversationId = tobeDeleteUser.getConversationId();
		// Looks the conversation up again by short user id and by the app key derived from the id
		// prefix. If nothing is found, nothing is deleted and the list is unchanged.
		YWConversation conversationByUserId = getApp().getIMKit().getConversationService().getConversationByUserId(AccountUtils.getShortUserID(conversationId), AccountInfoTools.getAppKey(AccountUtils.getPrefixFromUserId(conversationId)));
		if (conversationByUserId!=null) {
			int unreadCount = conversationByUserId.getUnreadCount();
			if(unreadCount>0) {
				// A conversation with unread messages may still have a notification showing, so it
				// is cancelled before deletion.
				IMPushNotificationHandler.getInstance(getApp().getIMKit().getUserContext()).cancelNotification();
			}
			getApp().getIMKit().getConversationService().deleteConversation(conversationByUserId);
			// The adapter entry is removed after the service deletes the conversation, and
			// notifyDataSetChanged redraws the rows.
			adapter.remove(tobeDeleteUser);
			adapter.notifyDataSetChanged();
		}
	}


	public void refresh() {
	}
    

	class GetClassUsersTask extends AsyncTask<Void,Object,Result>{
		@Override
		protected Result doInBackground(Void... params) {
			return  fetchChatList(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			handleResult(result);
		}
		protected  Result fetchChatList(Void... params){
			 Result result=null;
			try {
				// On exception the error is published and null is returned. onProgressUpdate does
				// nothing with it, so handleResult shows the failure toast.
				result = ApiClient.getChatList(getApp(),getApp().getBureauId());
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}

		protected void handleResult(Result result){
			try {
				 // Only code "17000" is treated as success. Errors while parsing the JSON entity
				 // are caught and give the same failure toast as a bad code.
				 if(result != null && result.getCode().equals("17000")){
					 JSONObject responseJson = (JSONObject)result.entity;
					users = UserInfo.parse(responseJson);
					getApp().setUsers(users.getUsers()); //保存用户信息
					if(users.getBureauList().size() == 1){
						groupId = users.getBureauList().get(0).getGroupId();
						groupName = users.getBureauList().get(0).getName();
					}
					getLastMessage();
                    // Built from both lists, bureau rows first and then conversations, which
                    // matches the offset the click and menu handlers subtract.
                    adapter = new ChatAllHistoryAdapter(ChatHistory.this,1,users.getBureauList(),conversationList);
					listView.setAdapter(adapter);
				}else{
					Toast.makeText(getApp(), "获取信息失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApp(), "获取信息失败", Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
	}



	public void back(View view) {
		this.finish();
	}

}
