/*
 * Renders each comment as one line of text. The text is built according to the comment's type, run
 * through WordCensorUtil with the current keyword list, and then given colour spans on the names.
 * SmileUtils then processes the result before it is set as spannable text. setKeywords replaces
 * the list that later binds use.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.Comment;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.WordCensorUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailCommentAdapter extends BaseAdapter {

	private Context mContext;
	private List<Comment> comments;
	/**
	 * Empty until setKeywords runs; after that it holds the caller's list by reference.
	 */
	private List<String> keywords = new ArrayList<String>();

	public DetailCommentAdapter(Context context, List<Comment> comments) {
		this.mContext = context;
		this.comments = comments;
	}
	
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.dynamic_detail_item, null);
			holder.commentText = (TextView) convertView
					.findViewById(R.id.tvComment);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		Comment comment = comments.get(position);

		Spannable span;
		
		// The type is compared with equals on the type itself, so a comment's type must not be
		// null.
		if (comment.getType().equals("reply_dynamic")) {
			// Example: sender "AB", content "x" gives "AB：x", with the colour span covering
			// offsets 0 to 2.
			String content = comment.getSenderName() + "：" + comment.getContent();
			span = WordCensorUtil.wordCensor(keywords, content);
			span.setSpan(
					new ForegroundColorSpan(Color.parseColor("#4DD0C8")), 0,
					comment.getSenderName().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (comment.getType().equals("reply_user")) {
			String content = comment.getSenderName() + "回复"
					+ comment.getReplyName() + "：" + comment.getContent();
			span = WordCensorUtil.wordCensor(keywords, content);
			// A separate span object is needed because a single span instance can cover only one
			// range in a Spannable, and setting it again would move it.
			ForegroundColorSpan sp = new ForegroundColorSpan(
					Color.parseColor("#4DD0C8"));
			span.setSpan(
					new ForegroundColorSpan(Color.parseColor("#4DD0C8")), 0,
					comment.getSenderName().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The reply name follows the sender name and the reply word, so its offset is
			// counted from their lengths rather than searched for in content.
			int start = comment.getSenderName().length() + "回复".length();
			// Example: sender "AB", reply name "CD" gives "AB回复CD：x". The sender is coloured over
			// 0 to 2, and the reply name starts at 2 + 2 = 4 and ends at 6.
			int end = start
					+ comment.getReplyName().length();
			span.setSpan(sp, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// Any other type shows only the censored content, with no name and no colouring.
			span = WordCensorUtil.wordCensor(keywords, comment.getContent());
		}
		
		// Emoticon processing runs after the colour spans are set, on the already censored text.
		Spannable smiledText = SmileUtils.getSmiledText(mContext, span);
		
		holder.commentText.setText(smiledText,
				TextView.BufferType.SPANNABLE);
		
		return convertView;
	}

	private class Holder {
		private TextView commentText;
	}

}
