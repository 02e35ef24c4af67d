/*
 * Binds notices into list rows: the sender, the formatted time, the title, content with smileys,
 * an icon for the notice type, the reply counts, a one-cell image grid and an audio grid. Tapping
 * the row container or the image opens NoticeDetail through startActivityForResult with request
 * code 10001. For that to work, the Context passed in must be a NoticeActivity. The nested
 * ImagesGridAdapter and AudioAdapter are created once for each inflated row and built with that
 * first notice. When the row is reused, each bind points them at the notice now shown.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.NoticeActivity;
import com.elneto.bureau.activity.NoticeDetail;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NoticeListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<Notice> mNotices;

	public NoticeListViewAdapter(Context mContext, List<Notice> notices) {
		this.mContext = mContext;
		mNotices = notices;
	}

	@Override
	public int getCount() {
		return mNotices.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Read before inflation because the nested grid adapters are built with this notice.
		final Notice notice = mNotices.get(position);
		// Marks that the image adapter was just built with this notice, so the later setDetail
		// step can be skipped for this bind.
		boolean isNewHolder = false;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_notice, null);
			holder.senderText = (TextView) convertView.findViewById(R.id.sender);
			holder.publishTimeText = (TextView) convertView.findViewById(R.id.publish_time);
			holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.noteText = (TextView) convertView.findViewById(R.id.note);
			holder.noticeTypeIcon = (ImageView) convertView.findViewById(R.id.notice_type);
			holder.imagesGrid = (GridView) convertView.findViewById(R.id.gvImages);
			holder.radiosGrid = (GridView) convertView.findViewById(R.id.gvRadios);
			holder.growContainer = (RelativeLayout) convertView.findViewById(R.id.grow_container);
			holder.readNumLayout=(View) convertView.findViewById(R.id.readNumLayout);
			holder.readText=(TextView) convertView.findViewById(R.id.read);
			holder.unreadText=(TextView) convertView.findViewById(R.id.unread);
			holder.nameText=(TextView) convertView.findViewById(R.id.tvName);
			// The holder is also tagged on the read-count layout, so handlers holding only that
			// view can reach the row's holder.
			holder.readNumLayout.setTag(holder);
			convertView.setTag(holder);
			isNewHolder = true;
			final ImagesGridAdapter imagesAdapter = new ImagesGridAdapter(mContext, notice);
			holder.imagesGrid.setAdapter(imagesAdapter);
			holder.imagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Reads the notice from the grid's adapter and not from a captured variable.
					// The listener is set once at inflation, and the recycled row may show a
					// different notice by now.
					Notice item = ((ImagesGridAdapter) ((GridView) parent).getAdapter()).getDetail();
					// The cast requires mContext to be a NoticeActivity, because
					// startActivityForResult is called on it.
					NoticeActivity activity = (NoticeActivity) mContext;
					Intent intent = new Intent();
					intent.setClass(activity, NoticeDetail.class);
					intent.putExtra("noticeId", item.getNoticeId());
					intent.putExtra("type", item.getNoticeType());
					activity.startActivityForResult(intent, 10001);
				}
			});
			// Built with the first notice's audio list. Later binds replace that list through
			// setDetail.
			AudioAdapter audioAdapter = new AudioAdapter(mContext, notice.getmAudios());
			holder.radiosGrid.setAdapter(audioAdapter);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.senderText.setText(notice.getAuthor());
		holder.publishTimeText.setText(StringUtils.classNoticeTime(notice.getmTime()));

		holder.titleText.setText(notice.getmTitle());
		
		
		// Null content becomes empty text, so a recycled row does not keep the previous notice's
		// text.
		if(notice.getmContent() != null){
			Spannable span = SmileUtils.getSmiledText(mContext,  notice.getmContent());
			holder.noteText.setText(span);
		}else{
			holder.noteText.setText("");
		}

		
		// Chooses the type icon by comparing against the four Notice type constants. A type
		// matching none of them leaves the icon as it was.
		if (Notice.NOTICE_TYPE_CLASS.equals(notice.getNoticeType())) {
			holder.noticeTypeIcon.setImageResource(R.drawable.notice_left_class);
		}else if(Notice.NOTICE_TYPE_GROUP.equals(notice.getNoticeType())){
			holder.noticeTypeIcon.setImageResource(R.drawable.notice_left_group);
		}else if(Notice.NOTICE_TYPE_POLICY.equals(notice.getNoticeType())){
			holder.noticeTypeIcon.setImageResource(R.drawable.notice_left_policy);
		}else if(Notice.NOTICE_TYPE_SCHOOL.equals(notice.getNoticeType())){
			holder.noticeTypeIcon.setImageResource(R.drawable.notice_left_park);
		}
	
		holder.nameText.setText(notice.getName());
		
		// Set again on each bind so the click opens the notice currently shown in this row.
		holder.growContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeActivity activity = (NoticeActivity) mContext;
				Intent intent = new Intent();
				intent.setClass(activity, NoticeDetail.class);
				intent.putExtra("noticeId", notice.getNoticeId());
				intent.putExtra("type", notice.getNoticeType());
				activity.startActivityForResult(intent, 10001);
			}
		});
		// Only reply type 2 shows the read and unread counts. Every other type hides the block.
		if(notice.getReplyType()==2){
			holder.readNumLayout.setVisibility(View.VISIBLE);
			holder.readText.setText(notice.getNumRead()+"");
			holder.unreadText.setText(notice.getNumUnread()+"");
		}else{
			holder.readNumLayout.setVisibility(View.GONE);
			
		}
		// A reused row still holds the previous notice's image adapter, so it is pointed at the
		// current notice and refreshed.
		if (!isNewHolder) {
			ImagesGridAdapter imagesAdapter = (ImagesGridAdapter) holder.imagesGrid.getAdapter();
			imagesAdapter.setDetail(notice);
			imagesAdapter.notifyDataSetChanged();
		}

		// The audio grid is updated and shown only when the notice has audio, for example one clip
		// shows it and none hides it.
		AudioAdapter adapter = (AudioAdapter) holder.radiosGrid.getAdapter();
		if (notice.getmAudios().size() > 0) {
			holder.radiosGrid.setVisibility(View.VISIBLE);
			adapter.setDetail(notice.getmAudios());
			adapter.notifyDataSetChanged();
		} else {
			holder.radiosGrid.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Adapter for a notice's image grid that shows at most one thumbnail. It keeps the notice
	 * itself so the grid's click listener can tell which notice to open.
	 */
	class ImagesGridAdapter extends BaseAdapter {

		Context mContext;
		ArrayList<ImageInfo> mImages;
		Notice mDetail;

		public ImagesGridAdapter(Context context, Notice detail) {
			mContext = context;
			mImages = detail.getmImgs();
			mDetail = detail;
		}

		/**
		 * Replaces both the notice and its image list, so getCount and getView follow the new
		 * notice after notifyDataSetChanged.
		 */
		public void setDetail(Notice detail) {
			mDetail = detail;
			mImages = detail.getmImgs();
		}

		public Notice getDetail() {
			return mDetail;
		}

		public int getCount() {
			// Caps the grid at one cell, so a notice with 3 images shows one cell holding the
			// first thumbnail and a notice with no images shows none.
			return mImages.size() == 0 ? 0 : 1;
		}

		/**
		 * Changes only the images, so getDetail keeps returning the previous notice.
		 */
		public void setImages(ArrayList<ImageInfo> images) {
			mImages = images;
		}

		public Object getItem(int arg0) {

			return arg0;
		}

		public long getItemId(int arg0) {

			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_one_item_img, null);
				holder = new Holder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// With getCount at most 1, the position here is 0, so this reads the first image's
			// thumbnail URL.
			String url = mImages.get(position).getThumbUrl();

			// 缩略图地址未变时不重新加载
			if (holder.thumbUrl == null || !holder.thumbUrl.equals(url)) {
				ImageLoader.getInstance().displayImage(url, holder.iconView,GroupApplication.defaultOptions);
				holder.thumbUrl = url;
			}

			return convertView;
		}

		/**
		 * Caches the last thumbnail URL loaded into this cell, which the check above compares
		 * against.
		 */
		class Holder {
			String thumbUrl;
			ImageView iconView;
		}

	}

	static class Holder {
		TextView senderText;
		TextView noteText;
		TextView titleText;
		TextView publishTimeText;
		ImageView noticeTypeIcon;
		GridView imagesGrid;
		GridView radiosGrid;
		RelativeLayout growContainer;
		View readNumLayout;
		TextView unreadText;
		TextView readText;
		TextView nameText;

		int selectedIndex = -1;

	}

}
