/*
 * Shows a searchable, paged list of mails in a pull-to-refresh list and keeps each row's state in
 * step with a detail screen. refresh cancels any running loads and starts GetMailBoxListTask,
 * which resets page to 1, fetches the first page for the current searchChar and replaces the
 * contents of mailList. Pulling down, pressing search, clearing the search box, the error panel's
 * reload button and the first setup all go through refresh. Scrolling to the end while isLoading
 * is true starts GetMoreDataTask, which fetches page+1 and appends it. mailList is one list object
 * shared with MailAdapter, so after setup it is only cleared and filled, never replaced.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.MailBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MailBoxAcitvity extends BaseActivity {

	private PullToRefreshListView mailListView;
	GetMailBoxListTask mGetMailBoxListTask;
	private ListView listView;
	/**
	 * Last page number loaded so far; reset to 1 before a refresh and raised by one only after a
	 * non-empty load-more, so a failed load-more asks for the same page next time.
	 */
	private int page;
	private View no_class_notice, no_search_notice, finish_load, upLoading;

	/**
	 * True while more pages may remain: set by each refresh and each non-empty load-more, cleared
	 * when a load-more returns no rows or fails; the scroll listener loads more only while it is
	 * true.
	 */
	private boolean isLoading = false;
	private View pullUpfooterView;
	private LinearLayout llError;
	private RelativeLayout rlGetting;
	private EditText etSearch;
	private TextView searchBtn;
	
	/**
	 * Search text sent with every page request; it is copied from the trimmed box when the search
	 * button is pressed and reset to empty when the box is cleared, so typing alone does not
	 * change it.
	 */
	private String searchChar = "";
	private MailAdapter adapter;
	private List<MailBean> mailList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_box_acitvity);
		findViews();
		initView();
	}

	private void findViews() {
		mailListView = (PullToRefreshListView) findViewById(R.id.mail_list);
		llError = (LinearLayout) findViewById(R.id.webview_error);
		rlGetting = (RelativeLayout) findViewById(R.id.getting);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchBtn = (TextView) findViewById(R.id.searchBtn);
		no_class_notice = findViewById(R.id.no_class_notice);
		no_search_notice = findViewById(R.id.no_search_notice);
	}

	private void initView() {
		listView = mailListView.getRefreshableView();
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mailListView.setMode(Mode.PULL_FROM_START);

		pullUpfooterView = LayoutInflater.from(this).inflate( R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		// Added before setAdapter below, which older ListView versions require for footer views.
		listView.addFooterView(pullUpfooterView);

		// The footer starts hidden and is shown only while a load-more runs or once the end of the
		// data is reached.
		pullUpfooterView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer row, so a last visible position of count minus one
				// means the list has been scrolled to its end.
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && isLoading) {
					pullUpfooterView.setVisibility(View.VISIBLE);
					finish_load.setVisibility(View.GONE);
					upLoading.setVisibility(View.VISIBLE);

					if (mGetMailBoxListTask != null && mGetMailBoxListTask.getStatus() == AsyncTask.Status.RUNNING) {
						Log.e("onScrollStateChanged: ", "onScrollStateChanged-->skip");
						// 头部刷新进行中时不进行底部加载
						pullUpfooterView.setVisibility(View.GONE);
						return;
					}
					// At most one load-more runs at a time: a new task is made only if none exists
					// or the last one has stopped, since an AsyncTask instance can execute only
					// once.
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
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

		String refreshingLabel = MailBoxAcitvity.this.getString(R.string.refresh_more);
		mailListView.setRefreshingLabel(refreshingLabel, Mode.PULL_UP_TO_REFRESH);
		mailListView.setPullLabel("", Mode.PULL_UP_TO_REFRESH);

		mailListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh(true);
			}
		});

		mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 忽略头部和尾部视图的点击
				if (position < 1 || position > mailList.size()) {
					return;
				}
				Intent intent = new Intent(MailBoxAcitvity.this,MailDetailActivity.class);
				// Position 0 is the list header, so position 1 maps to mailList index 0; request
				// code 1816 is matched in onActivityResult.
				intent.putExtra("mailId",mailList.get(position - 1).getMail_id());
				startActivityForResult(intent,1816);
			}
		});
		// This list object is handed to the adapter; replacing it later would leave the adapter
		// drawing the old list.
		mailList = new ArrayList<MailBean>();
		adapter = new MailAdapter(this,mailList);
		mailListView.setAdapter(adapter);
		refresh(false);

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				searchChar = etSearch.getText().toString().trim();
				refresh(false);
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the box drops the filter and reloads at once; other edits wait for the
				// search button.
				if(TextUtils.isEmpty(s)){
					searchChar = "";
					refresh(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 11 moves a matching mail from state 0 to 1 only, so a mail already at 1 or 2
		// keeps its state; MailAdapter shows 0 as unread and 1 as not replied.
		if (requestCode == 1816 && resultCode == 11) {
			String mailId = data.getStringExtra("mailId");
			if(mailId != null){
				for (MailBean mail : mailList) {
					if(mailId.equals(mail.getMail_id())){
						if(mail.getIs_reply() == 0){
							mail.setIs_reply(1);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		// RESULT_OK sets each matching mail to 2, shown as replied; this branch does not check the
		// request code.
		if(resultCode == RESULT_OK){
			String mailId = data.getStringExtra("mailId");
			if(mailId != null){
				for (MailBean mail : mailList) {
					if(mailId.equals(mail.getMail_id())){
						mail.setIs_reply(2);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
	}

	/**
	 * showProgress is true when the pull-down header is already spinning, so the full-screen
	 * loading overlay appears only when it is false. Both tasks are cancelled first; a cancelled
	 * AsyncTask skips onPostExecute, so a stale page cannot reach mailList after the new request
	 * starts.
	 */
	public void refresh(boolean showProgress){
		if (getMoreDataTask != null && getMoreDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			getMoreDataTask.cancel(true);
		}
		if (mGetMailBoxListTask != null && mGetMailBoxListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetMailBoxListTask.cancel(true);
		}
		// Re-enables load-more, which an earlier empty page may have switched off.
		isLoading = true;
		mGetMailBoxListTask = new GetMailBoxListTask(showProgress);
		mGetMailBoxListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class GetMailBoxListTask extends AsyncTask<String, Void, Result> {
		boolean showProgress;

		public GetMailBoxListTask(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background request reads page, so this request asks
			// for page 1.
			page = 1;
			if (!showProgress) {
				rlGetting.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Result doInBackground(String... params) {
			return requestMailBoxList(params);
		}

		protected Result requestMailBoxList(String... params) {
			Result result = null;
			try {
				// Any exception leaves result null, which handleMailBoxResult turns into the error
				// panel.
				result = ApiClient.getMailBoxList(getApp(), searchChar, page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			handleMailBoxResult(result);
		}

		protected void handleMailBoxResult(Result result) {
			// The list is emptied before the result is checked, so every outcome replaces the old
			// rows. Code 20005 shows no_class_notice as the empty view; 20004 with a JSON array
			// fills the list; another code, a null result or a parse failure shows the error
			// panel; 20004 with a non-array entity leaves an empty list and no notice.
			mailList.clear();
			listView.setVisibility(View.VISIBLE);
			llError.setVisibility(View.GONE);
			if ((result != null) && (result.entity != null)) {
				if (result.getCode().equals("20005")) {
					adapter.notifyDataSetChanged();
					mailListView.setEmptyView(no_class_notice);
				} else if (result.getCode().equals("20004")) {
					try {
						if (result.entity instanceof JSONArray) {
							no_class_notice.setVisibility(View.GONE);
							List<MailBean> tmpList = MailBean.parse(
									(JSONArray) result.entity);
							mailList.addAll(tmpList);
							adapter.notifyDataSetChanged();
							// An empty page under 20004 switches the empty view to
							// no_search_notice.
							if (tmpList.size() == 0) {
								mailListView.setEmptyView(no_search_notice);
							}
							mailListView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						setErrorView();
						e.printStackTrace();
					}
				} else {
					setErrorView();
				}
			} else {
				setErrorView();
			}
			// The overlay is hidden on every outcome, including refresh(true), where it was never
			// shown.
			if (findViewById(R.id.getting).getVisibility() == View.VISIBLE) {
				findViewById(R.id.getting).setVisibility(View.GONE);
			}
			// Stops the pull-down header's animation.
			mailListView.onRefreshComplete();
		}
	}

	private class GetMoreDataTask extends AsyncTask<Integer, Integer, Result> {
		@Override
		protected Result doInBackground(Integer... params) {
			return requestNextPage(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleLoadMoreResult(result);
		}

		/**
		 * The footer ends hidden with its spinner ready after rows were added, or visible with
		 * finish_load after an empty page, a parse error, a null result or a non-array entity;
		 * those last cases also clear isLoading, so scrolling stops requesting pages.
		 */
		protected void handleLoadMoreResult(Result result) {

			// 设置加载完毕后要显示的文本，同时设置listview尾部可见属性
			if ((result != null) && (result.entity instanceof JSONArray)) {
				JSONArray jArray = (JSONArray) result.entity;
				if (jArray == null)
					return;
				try {
					if (jArray.length() > 0) {
						List<MailBean> tmpList=	MailBean.parse(jArray);
						mailList.addAll(tmpList);
						// Example: with page 1 shown, this request asked for page 2 and page
						// becomes 2, so the next scroll asks for page 3.
						page++;
						adapter.notifyDataSetChanged();


						isLoading = true;
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						pullUpfooterView.setVisibility(View.GONE);
					} else {
						// 加载数据完毕，之后不再可以加载了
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
				}
			} else {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			}
			mailListView.onRefreshComplete();
		}

		protected Result requestNextPage(Integer... params) {
			Result result = null;
			try {
				// Reads page without changing it; page advances only in handleLoadMoreResult after
				// rows arrive.
				result = ApiClient.getMailBoxList(getApp(), searchChar, page+1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Hides the list and the loading overlay and shows the error panel; the reload button's
	 * listener is set again on each call, replacing the previous one.
	 */
	private void setErrorView() {
		listView.setVisibility(View.GONE);
		rlGetting.setVisibility(View.GONE);
		llError.setVisibility(View.VISIBLE);
		llError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(false);
			}
		});
	}

	/**
	 * Null until the first load-more; kept so refresh can cancel it and the scroll listener can
	 * tell whether one is running.
	 */
	private GetMoreDataTask getMoreDataTask;



	/**
	 * Reads the list it was given directly, so calling notifyDataSetChanged after changing
	 * mailList is enough to redraw.
	 */
	private class MailAdapter extends BaseAdapter {

		Context mContext;
		List<MailBean> mailList;
		public MailAdapter(Context mContext,List<MailBean> mailList){
			this.mContext = mContext;
			this.mailList = mailList;
		}
		@Override
		public int getCount() {
			return mailList.size();
		}

		@Override
		public Object getItem(int position) {
			return mailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a row is inflated and its views cached in a Holder tag only when
			// no old row is passed in.
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.mail_box_item,null);
				holder.senderAvatar = (ImageView) convertView.findViewById(R.id.senderImg);
				holder.senderName = (TextView) convertView.findViewById(R.id.senderName);
				holder.senderDate = (TextView) convertView.findViewById(R.id.senderDate);
				holder.replyState = (TextView) convertView.findViewById(R.id.state);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.address = (TextView) convertView.findViewById(R.id.tvAddress);
				holder.unreadState=(TextView) convertView.findViewById(R.id.stateNoread);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			MailBean mail = mailList.get(position);
			holder.senderName.setText(mail.getSender());
			holder.senderDate.setText(mail.getDate());
			// Every branch sets both status views' visibility, because a recycled row may still
			// show its previous mail's state.
			if(mail.getIs_reply() == 1){//未回复的
				Drawable drawable= ContextCompat.getDrawable(mContext, R.drawable.icon_no_reply);
				// setCompoundDrawables draws nothing without bounds, so they are set to the
				// drawable's minimum size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.replyState.setCompoundDrawables(drawable, null, null, null);
				holder.replyState.setText("未回复");
				holder.unreadState.setVisibility(View.GONE);
				holder.replyState.setVisibility(View.VISIBLE);
			}else if(mail.getIs_reply() == 2){//已回复的
				Drawable drawable= ContextCompat.getDrawable(mContext, R.drawable.icon_replyed);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.replyState.setCompoundDrawables(drawable, null, null, null);
				holder.replyState.setText("已回复");
				holder.unreadState.setVisibility(View.GONE);
				holder.replyState.setVisibility(View.VISIBLE);
			}else{//未读的
				holder.unreadState.setVisibility(View.VISIBLE);
				holder.replyState.setVisibility(View.GONE);
			}

			holder.content.setText(mail.getContent());
			holder.address.setText(mail.getAddress());
			// The avatar goes through the shared image loader with the application's default
			// display options.
			ImageLoader.getInstance().displayImage(mail.getHead_img(),
					holder.senderAvatar,GroupApplication.defaultOptions);


			return convertView;
		}

		class Holder{
			ImageView senderAvatar;
			TextView senderName;
			TextView senderDate;
			TextView replyState;
			TextView content;
			TextView address;
			TextView unreadState;
		}
	}


	/**
	 * Takes a View so it matches the signature a layout onClick handler needs.
	 */
	public void back(View v){
		finish();
	}
}
