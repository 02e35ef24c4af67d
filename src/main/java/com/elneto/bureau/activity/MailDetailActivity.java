/*
 * Shows one mail's detail, fetched by id, with the sender, the text, attached images and the
 * replies, and lets the user open the reply screen. onCreate takes the id from saved state or the
 * launching intent, wires the views, then runs GetMailTask; its result handler parses the JSON
 * into mMailBean and fills the views through setView. When the reply screen reports success,
 * onActivityResult sets isRefresh and reloads without the loading overlay, and back then returns
 * RESULT_OK with the id. mReplyList is shared with ReplyAdapter, so each load refills it in place.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.MailBean;
import com.elneto.bureau.bean.MailBean.ReplyBean;
import com.elneto.bureau.views.TextPage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MailDetailActivity extends BaseActivity {

	private static final String TAG = "MailDetailActivity";
	private ImageView senderImgView;
	private TextView senderNameTextView;
	private TextView sendDateTextView;
	private TextView phoneTextView;
	private TextView areaTextView;
	private TextView shoolTextView;
	private TextPage contentTextView;
	private GridView gvImages;
	private LinearLayout llReply;
	private ListView replyListView;
	private RelativeLayout rlLoading;
	private RelativeLayout rlError;
	private RelativeLayout btnReply;
	private String mailId;
	private MailBean mMailBean;
	/**
	 * Set once a reply has been posted from this screen; back() then returns RESULT_OK so the
	 * caller can refresh its own view of this mail.
	 */
	private boolean isRefresh;
	
	private ReplyAdapter replyAdapter;
	/**
	 * The same list instance is handed to ReplyAdapter, so it must be cleared and refilled rather
	 * than reassigned, or the adapter would keep showing the old rows.
	 */
	private List<ReplyBean> mReplyList = new ArrayList<MailBean.ReplyBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_detail);
		
		// Restored state wins over the intent extra; onSaveInstanceState writes the id back under
		// the same "mailId" key so a recreated activity reloads the same mail.
		if (savedInstanceState != null) {
			mailId = savedInstanceState.getString("mailId");
		}else {
			mailId = getIntent().getStringExtra("mailId");
		}
		

		findView();
		initView();

		// The first load passes true so the loading overlay covers the empty views until the
		// result arrives.
		GetMailTask task = new GetMailTask(this,true);
		task.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mailId", mailId);
	}

	private void findView() {
		senderImgView = (ImageView) findViewById(R.id.senderImgView);
		senderNameTextView = (TextView) findViewById(R.id.senderNameTextView);
		sendDateTextView = (TextView) findViewById(R.id.sendDate);
		phoneTextView = (TextView) findViewById(R.id.phoneTextView);
		areaTextView = (TextView) findViewById(R.id.areaTextView);
		shoolTextView = (TextView) findViewById(R.id.shoolTextView);
		contentTextView = (TextPage) findViewById(R.id.contentTextView);
		gvImages = (GridView) findViewById(R.id.gvImages);
		llReply = (LinearLayout) findViewById(R.id.llReply);
		replyListView = (ListView) findViewById(R.id.replyListView);
		btnReply = (RelativeLayout) findViewById(R.id.btnReply);
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		rlError = (RelativeLayout) findViewById(R.id.rlError);
	}

	private void initView() {
		phoneTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + mMailBean.getPhone()));
				startActivity(intent);
			}
		});

		replyAdapter = new ReplyAdapter(this, mReplyList);
		replyListView.setAdapter(replyAdapter);

		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The bean is read from the grid's current adapter, so the click always uses the
				// images that built the visible cells.
				ImagesGridAdapter adapter = (ImagesGridAdapter) ((GridView) parent)
						.getAdapter();
				MailBean detail = adapter.getDetail();
				// The grid position equals the index into the image list, and it becomes the
				// starting page in the viewer.
				startImagePagerActivity(position, detail.getImgage());
			}
		});
	}

	public void replyClick(View view) {
		Intent intent = new Intent(this, MailReplyActivity.class);
		intent.putExtra("mailId", mailId);
		// Request code 123 is not checked in onActivityResult, so any child returning RESULT_OK
		// triggers a reload.
		startActivityForResult(intent, 123);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MailReplyActivity returns RESULT_OK only after a successful post; passing false keeps
		// the current content visible during the reload instead of covering it with the loading
		// overlay.
		if (resultCode == RESULT_OK) {
			isRefresh = true;
			new GetMailTask(this, false).execute();
		}
	}

	/**
	 * Needs mMailBean to be set; it is called only right after a successful parse.
	 */
	private void setView() {
		ImageLoader.getInstance().displayImage(mMailBean.getHead_img(), senderImgView,
				GroupApplication.defaultUserOptions);
		senderNameTextView.setText(mMailBean.getSender());
		sendDateTextView.setText(mMailBean.getDate());
		phoneTextView.setText(mMailBean.getPhone());
		areaTextView.setText("区域: " + mMailBean.getAddress());
		shoolTextView.setText("园区: " + mMailBean.getSchool());
		contentTextView.setText(mMailBean.getContent());
		
		mReplyList.clear();
		mReplyList.addAll(mMailBean.getReply());
		if (mMailBean.getIs_reply() == 1) {// 1代表当前用户已回复过了
			btnReply.setVisibility(View.GONE);
		} else {
			btnReply.setVisibility(View.VISIBLE);
		}
		
		// With no replies the whole section is hidden, so the adapter is only notified when there
		// are rows to show.
		if (mReplyList.size()>0) {
			replyAdapter.notifyDataSetChanged();
			llReply.setVisibility(View.VISIBLE);
		} else {
			llReply.setVisibility(View.GONE);
		}
		if (mMailBean.getImgage().size() > 0) {
			gvImages.setVisibility(View.VISIBLE);
			// A fresh adapter is built on every load rather than reusing setDetail, so the grid
			// always reflects the latest bean.
			ImagesGridAdapter adapter = new ImagesGridAdapter(this, mMailBean);
			gvImages.setAdapter(adapter);
		} else {
			gvImages.setVisibility(View.GONE);
		}
	}

	/**
	 * The row layout depends on the list size, not the position: a single image uses the one-item
	 * layout, two or more use the grid cell layout, so all cells in one grid share a type.
	 * Reporting two view types keeps a recycled view of one layout from being reused for the
	 * other.
	 */
	private class ImagesGridAdapter extends BaseAdapter {
		final int ITEM_TYPE_ONE_ITEM = 0;// 只有一个图片
		final int ITEM_TYPE_ITEM = 1;
		Context mContext;
		List<ImageInfo> mImages;
		MailBean mDetail;

		public ImagesGridAdapter(Context context, MailBean detail) {
			mContext = context;
			mImages = detail.getImgage();
			mDetail = detail;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (mImages.size() == 1) {
				return ITEM_TYPE_ONE_ITEM;
			}
			return ITEM_TYPE_ITEM;
		}

		public void setDetail(MailBean detail) {
			mDetail = detail;
			mImages = mDetail.getImgage();
		}

		public MailBean getDetail() {
			return mDetail;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		public void setImages(ArrayList<ImageInfo> images) {
			mImages = images;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the ImageInfo; callers read images through
			// getDetail instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewG = convertView;
			Holder holder;
			if (viewG == null) {
				if (getItemViewType(position) == ITEM_TYPE_ONE_ITEM) {
					viewG = LayoutInflater.from(mContext).inflate(
							R.layout.list_item_grow_grid_one_item_img, null);
				} else {
					viewG = LayoutInflater.from(mContext).inflate(
							R.layout.list_item_grow_grid_item_img, null);
				}
				holder = new Holder();
				holder.icon = (ImageView) viewG.findViewById(R.id.icon);
				viewG.setTag(holder);
			} else {
				holder = (Holder) viewG.getTag();
			}

			// holder.thumbUrl remembers the last URL bound to this recycled cell, so rebinding the
			// same URL skips a reload; for example, a cell redrawn at position 2 with an unchanged
			// URL keeps its image. A null URL leaves whatever image the cell already had.
			String newThumbUrl = mImages.get(position).getThumbUrl();
			if (newThumbUrl != null && !newThumbUrl.equals(holder.thumbUrl)) {
				ImageLoader.getInstance().displayImage(newThumbUrl, holder.icon,
						GroupApplication.defaultOptions);
				holder.thumbUrl = newThumbUrl;
			}
			return viewG;
		}

		class Holder {
			ImageView icon;
			String thumbUrl;
		}
	};

	// 回复适配器
	private class ReplyAdapter extends BaseAdapter {
		private Context mContext;
		private List<ReplyBean> mReplyList;
		
		public ReplyAdapter(Context context, List<ReplyBean> replyList) {
			mContext = context;
			mReplyList = replyList;
		}

		@Override
		public int getCount() {
			return mReplyList.size();
		}

		@Override
		public Object getItem(int position) {
			return mReplyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyAdapter.Holder holder;

			// Views are inflated once and their children cached in a Holder tag; recycled rows
			// only rebind data.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.mail_reply_item, null);
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.replyImgView);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.replyNameTextView);
				holder.dateTextView = (TextView) convertView
						.findViewById(R.id.replyDateTextView);
				holder.contentTextView = (TextPage) convertView
						.findViewById(R.id.replyTextView);
				convertView.setTag(holder);
			} else {
				holder = (ReplyAdapter.Holder) convertView.getTag();
			}

			ReplyBean bean = mReplyList.get(position);

			// Unlike the image grid, the avatar is requested again on every bind, with no URL
			// check.
			ImageLoader.getInstance().displayImage(bean.getHead_img(), holder.headImg,
					GroupApplication.defaultUserOptions);
			holder.nameTextView.setText(bean.getReply_name());
			holder.dateTextView.setText(bean.getReply_date());
			holder.contentTextView.setText(bean.getContent());

			return convertView;
		}
		
		class Holder{
			ImageView headImg;
			TextView  nameTextView;
			TextView	dateTextView;
			TextPage contentTextView;
		}
	}

	private class GetMailTask extends AsyncTask<String, Integer, Result> {

		boolean showProgress;

		public GetMailTask(Context context, boolean showProgress) { //显示网络请求进度条
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				showLoading();
			}
		}

		@Override
		protected Result doInBackground(String... params) {
			// Any exception is logged and null is returned, which handleResult treats the same as
			// a network failure.
			Result res = null;
			try {
				res = ApiClient.getMailBoxDetail(getApp(),
						mailId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Result res) {
			handleResult(res);
		}

		protected void handleResult(Result res) {
			super.onPostExecute(res);
			if (res != null && res.entity != null) {
				// "20004" is the success code; only a JSONObject entity is parsed, and other
				// entity types leave the screen unchanged.
				if (res.getCode().equals("20004")) {
					try {
						if (res.entity instanceof JSONObject) {
							JSONObject jsonObject = (JSONObject) res.entity;
							// A parse failure or an exception inside setView lands in the catch
							// below and shows the error overlay.
							mMailBean = MailBean.parse(jsonObject);
							showContent();
							setView();
							
							Intent intent = new Intent();
							intent.putExtra("mailId", mailId);
							// Every successful load sets result code 11 with the id; back() later
							// replaces it with RESULT_OK if a reply was posted.
							MailDetailActivity.this.setResult(11, intent);
						}
						
					} catch (Exception e) {
						showError();
						e.printStackTrace();
					}
				} else if (res != null && res.entity != null
						&& res.getCode().equals("20005")) {
					Toast.makeText(MailDetailActivity.this,
							"没有获取到数据，该公告可能已被删除", Toast.LENGTH_SHORT).show();
					showError();
				} else {
					showError();
				}
			} else {
				// Reached when the request threw, returning null, or when the response had no
				// entity.
				Toast.makeText(MailDetailActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
				showError();
			}
		}
	}

	/**
	 * Hands the viewer the full image list plus the tapped index so it can page across all images.
	 */
	private void startImagePagerActivity(int position,
			ArrayList<ImageInfo> images) {
		Intent intent = new Intent(this, ShowImage3.class);
		intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", images);
		intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
		startActivity(intent);
	}

	private void showLoading() {
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
	}

	private void showError() {
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides both overlays to reveal the content beneath them.
	 */
	private void showContent() {
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
	}

	public void back(View v) {
		// Without a reply, any result code 11 set by an earlier successful load stays in place;
		// after a reply, RESULT_OK with the id replaces it.
		if (isRefresh) {
			Intent intent = new Intent();
			intent.putExtra("mailId", mailId);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key goes through back() so the result is set before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}
}
