/*
 * Lists photo folders as rows showing a cover thumbnail, the folder name, a photo count and a
 * selection mark. getView inflates a row only when the list view has no view to recycle, and
 * otherwise reuses the ViewHolder cached in the row's tag. Each bind resets the selection icon and
 * the placeholder image before applying the folder's own state.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.PhotoFloder;
import com.elneto.bureau.utils.OtherUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FloderAdapter extends BaseAdapter {

	List<PhotoFloder> mDatas;
	Context mContext;

	int mWidth;

	public FloderAdapter(Context context, List<PhotoFloder> objects) {
		mDatas = objects;
		mContext = context;
		// Converts 90dp to pixels once, when the adapter is built.
		mWidth = OtherUtils.dip2px(context, 90.0F);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_floder_layout, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageview_floder_img);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.textview_floder_name);
			viewHolder.countText = (TextView) convertView.findViewById(R.id.textview_photo_num);
			viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.imageview_floder_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may still show the previous folder's selection mark or thumbnail, so both
		// are cleared before the current folder is bound.
		viewHolder.selectIcon.setVisibility(View.GONE);
		viewHolder.imageView.setImageResource(R.drawable.ic_photo_loading);
		
		PhotoFloder floder = mDatas.get(position);
		if(floder.isSelected()) {
			viewHolder.selectIcon.setVisibility(View.VISIBLE);
		}
		viewHolder.nameText.setText(floder.getName());
		// The count label is the photo list size followed by "张", so 12 photos gives "12张".
		viewHolder.countText.setText(floder.getPhotoList().size()+"张");
		// The first photo becomes the cover, loaded as a local file URI, so each folder is
		// expected to hold at least one photo.
		ImageLoader.getInstance().displayImage("file://" + floder.getPhotoList().get(0).getLocalPath(), viewHolder.imageView, GroupApplication.galleryOptions);
		return convertView;
	}

	private class ViewHolder {
		private ImageView imageView;
		private TextView nameText;
		private TextView countText;
		private ImageView selectIcon;
	}

}
