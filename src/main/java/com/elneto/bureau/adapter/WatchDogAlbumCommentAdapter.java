/*
 * Shows the comments on a class album, each row with sender name and avatar, a friendly time,
 * censored and smiley-decorated content, a floor number and, for replies, the target name. The
 * censoring keywords are held by the adapter and apply to every row, so a new keyword list only
 * affects rows bound after setKeywords. Rows are recycled through a Holder kept in the view's tag,
 * and each bind overwrites all its shown fields.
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

public class WatchDogAlbumCommentAdapter extends BaseAdapter {

    private List<ClassAlbum.AlbumComment> comments;
    /**
     * Starts as an empty list so getView can censor before setKeywords is ever called.
     */
    private List<String> keywords = new ArrayList<>();
    private Context mContext;

    public WatchDogAlbumCommentAdapter(Context context, List<ClassAlbum.AlbumComment> comments) {
        this.mContext = context;
        this.comments = comments;
    }

    public void setKeywords(List<String> keywords) {
        // Replaces the list reference without copying; rows already on screen keep their old
        // censoring until they are bound again.
        this.keywords = keywords;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.watchdog_album_comments_item, null);
            TextView tv_time= (TextView) convertView.findViewById(R.id.tvGrow_comment_time);
           TextView tv_reply_sender=(TextView) convertView.findViewById(R.id.tvReply_sender);
            TextView tv_reply_target=(TextView) convertView.findViewById(R.id.tvReplyTarget);
            TextView tv_content=(TextView)  convertView.findViewById(R.id.tvGrow_comment_content);
            TextView tv_adress=(TextView)  convertView.findViewById(R.id.tv_adress);
            ImageView iv_replay_photo=(ImageView)convertView.findViewById(R.id.reply_photo);
            TextView floor = (TextView)convertView.findViewById(R.id.floor);
            holder = new Holder();
            holder.content = tv_content;
            holder.time = tv_time;
            holder.address = tv_adress;
            holder.replySender = tv_reply_sender;
            holder.replyTarget = tv_reply_target;
            holder.replyPhoto = iv_replay_photo;
            holder.floor = floor;

            convertView.setTag(holder);
        }else {
            holder = (Holder)convertView.getTag();
        }

        ClassAlbum.AlbumComment comment = comments.get(position);
        holder.comment = comment;
        holder.replySender.setText(comment.getSenderName());
        holder.time.setText(StringUtils.friendly_time3(comment.getTime()));
        // Censoring runs on the raw content before SmileUtils builds smiley images, so keyword
        // matching sees the original text.
        Spannable span = SmileUtils.getSmiledText(mContext, WordCensorUtil.wordCensor(keywords, comment.getContent()));
        holder.content.setText(span, TextView.BufferType.SPANNABLE);
        // The floor number is one-based from the position, e.g. position 0 shows "1楼" and position
        // 4 shows "5楼".
        holder.floor.setText((position + 1) + "楼");

        // INVISIBLE rather than GONE keeps the space of the target name and address, so the row
        // layout stays the same for replies and plain comments.
        if (holder.comment.ignoreTarget()){

            holder.replyTarget.setVisibility(View.INVISIBLE);
            holder.address.setVisibility(View.INVISIBLE);
        } else {

            holder.replyTarget.setVisibility(View.VISIBLE);
            holder.replyTarget.setText(comment.getTargetName());
            holder.address.setVisibility(View.VISIBLE);
        }
        // AvatarUtil gets the portrait, sender type and gender together and sets the image from
        // them.
        AvatarUtil.setUserAvatar(comment.getSenderPortrait(), comment.getSenderType(), comment.getGender(), holder.replyPhoto);

        return convertView;
    }


    class Holder {
        TextView time;
        TextView content;
        TextView replySender;
        TextView replyTarget;
        ImageView replyPhoto;
        TextView floor;
        ClassAlbum.AlbumComment comment;
        TextView address;

    }
}
