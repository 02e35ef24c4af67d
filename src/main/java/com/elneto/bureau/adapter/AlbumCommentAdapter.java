/*
 * Binds album comments to list rows. Each row shows the sender, a friendly timestamp, the comment
 * text after keyword censoring and smiley conversion, a floor number, an optional reply target and
 * the sender's avatar. getView inflates a row once and caches its views in a Holder stored as the
 * view tag, so recycled rows skip the lookups and are only rebound. The keyword list set through
 * setKeywords is read on every bind, so a later call affects only rows drawn after it.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.ClassAlbum;
import com.elneto.bureau.utils.AvatarUtil;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.utils.WordCensorUtil;

import java.util.ArrayList;
import java.util.List;

public class AlbumCommentAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept by reference, and getCount and getView read it directly, so
	 * changes to it show after notifyDataSetChanged.
	 */
	private List<ClassAlbum.AlbumComment> comments;
	private Context mContext;
	/**
	 * Starts empty so censoring has a list to read before setKeywords is called.
	 */
	private List<String> keywords = new ArrayList<String>();

	public AlbumCommentAdapter(Context context,
			List<ClassAlbum.AlbumComment> comments) {
		this.mContext = context;
		this.comments = comments;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public int getCount() {
		return comments.size();
	}

	/**
	 * Returns the position itself, not the comment, so callers that want the comment must index
	 * the list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.album_comments_item, null);

			TextView tvGrow_comment_time = (TextView) convertView
					.findViewById(R.id.tvGrow_comment_time);
			TextView tvReplySender = (TextView) convertView
					.findViewById(R.id.tvReply_sender); // 评论人名称
			TextView tvReplyTarget = (TextView) convertView
					.findViewById(R.id.tvReplyTarget); // 目标名称
			TextView tvGrowCommentContent = (TextView) convertView
					.findViewById(R.id.tvGrow_comment_content);
			TextView tvReplyIndicator = (TextView) convertView.findViewById(R.id.tv_adress);
			ImageView photo=convertView.findViewById(R.id.reply_photo);
			TextView floor = convertView.findViewById(R.id.floor);

			holder = new Holder();
			holder.contentView = tvGrowCommentContent;
			holder.timeView = tvGrow_comment_time;
			holder.replyLabelView = tvReplyIndicator;
			holder.senderView = tvReplySender;
			holder.targetView = tvReplyTarget;
			holder.photoView=photo;
			holder.floorView=floor;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Set on every bind because a recycled holder still carries the previous row's comment.
		holder.comment = comments.get(position);
		holder.senderView.setText(holder.comment.getSenderName());
		holder.timeView.setText(StringUtils
				.friendly_time3(holder.comment.getTime()));

		String content = holder.comment.getContent();
		// Censoring runs before smiley conversion, so keyword matching sees the raw text rather
		// than the spans.
		content = WordCensorUtil.wordCensor(keywords, content).toString();
		Spannable span = SmileUtils.getSmiledText(mContext, content);
		holder.contentView.setText(span, TextView.BufferType.SPANNABLE);
		// Floors count from one, so position 0 shows 1.
		holder.floorView.setText(position+1+"楼");

		if (holder.comment.ignoreTarget()) {
			// INVISIBLE keeps the space of the hidden views so the row layout does not shift. Both
			// branches set visibility because a recycled row may carry the other state.
			holder.targetView.setVisibility(TextView.INVISIBLE);
			holder.replyLabelView.setVisibility(TextView.INVISIBLE);
		} else {
			holder.targetView.setVisibility(TextView.VISIBLE);
			holder.targetView.setText(holder.comment.getTargetName());
			holder.replyLabelView.setVisibility(TextView.VISIBLE);
		}
		AvatarUtil.setUserAvatar(holder.comment.getSenderPortrait(), holder.comment.getSenderType(), holder.comment.getGender(), holder.photoView);
		return convertView;
	}

	class Holder {
		TextView timeView, contentView, senderView, targetView;
		ClassAlbum.AlbumComment comment;
		TextView replyLabelView;
		ImageView photoView;
		TextView floorView;
	}
}
