/*
 * Lists WatchDogBean entries, showing the sender's avatar, name, time, a category label and the
 * message text with censored words, smileys and links. getView reuses rows through a Holder tag,
 * fills the fields from the bean at that position, then runs two passes over the content:
 * interceptHyperLink adds a CustomUrlSpan over each URL link, and removeHyperLinkUnderline lays a
 * NoUnderLineSpan over the whole text. The order matters because the first pass replaces the
 * TextView's text and the second edits whatever text it then finds there.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.NoUnderLineSpan;
import com.elneto.bureau.bean.WatchDogBean;
import com.elneto.bureau.utils.CustomUrlSpan;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.WordCensorUtil;
import com.elneto.bureau.views.CircularImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WatchDogAdapter extends BaseAdapter {

    private List<WatchDogBean> watchDogBeens;

    private Context mContext;

    public WatchDogAdapter(Context context, List<WatchDogBean> watchDogBeens) {
        this.mContext = context;
        this.watchDogBeens = watchDogBeens;
    }

    @Override
    public int getCount() {
        return watchDogBeens.size();
    }

    @Override
    public Object getItem(int position) {
        return watchDogBeens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.watch_dog_item_layout, null);
            holder.avatar = (CircularImage) convertView.findViewById(R.id.cover_user_photo);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.type = (TextView) convertView.findViewById(R.id.tvType);
            holder.time = (TextView) convertView.findViewById(R.id.tvTime);
            holder.content = (TextView) convertView.findViewById(R.id.tvContent);
            holder.bean = new WatchDogBean();
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The Holder keeps the bean for the row it currently shows; it is replaced on every bind.
        holder.bean = watchDogBeens.get(position);

        ImageLoader.getInstance().displayImage(holder.bean.getSenderImg(), holder.avatar, GroupApplication.defaultUserOptions);
        holder.name.setText(holder.bean.getSenderName());
        holder.time.setText(holder.bean.getTime());
        // The type is a string code; codes "3" and "7" both show the same comment label.
        switch (holder.bean.getType()) {
            case "1"://班级动态
                holder.type.setText("班级动态");
                break;
            case "2"://动态评论
                holder.type.setText("动态评论");
                break;
            case "4"://相册评论
                holder.type.setText("相册评论");
                break;
            case "3"://公告评论
                holder.type.setText("公告评论");
                break;
            case "5"://私聊
                holder.type.setText("私聊");
                break;
            case "6"://群聊
                holder.type.setText("群聊");
                break;
            case "7"://公告评论
                holder.type.setText("公告评论");
                break;
        }

        // The bean's keyword goes to WordCensorUtil first, and the censored string is then turned
        // into a Spannable with smiley images by SmileUtils.
        Spannable span = SmileUtils.getSmiledText(mContext, WordCensorUtil.wordCensor(holder.bean.getKeyword(), holder.bean.getContent()));

        // The SPANNABLE buffer type keeps the text's spans available to the two link passes below.
        holder.content.setText(span, TextView.BufferType.SPANNABLE);

        interceptHyperLink(holder.content, mContext);

        removeHyperLinkUnderline(holder.content);
        return convertView;
    }

    private class Holder {
        private CircularImage avatar;//头像
        private TextView name;
        private TextView type;
        private TextView time;
        private TextView content;
        private WatchDogBean bean;
    }

    //删除下划线
    private void removeHyperLinkUnderline(TextView textView) {
        CharSequence char1 = textView.getText();
        // Does nothing when the text is not Spannable.
        if (char1 instanceof Spannable) {
            Log.i("test", "true");
            Spannable style = (Spannable) textView.getText();
            // The span runs from 0 to the text length, so every link in the text loses its
            // underline; INCLUSIVE_EXCLUSIVE lets it grow with text inserted at its start.
            style.setSpan(new NoUnderLineSpan(), 0, char1.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void interceptHyperLink(TextView textView, Context context) {

        // 设置textview可点击
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // 获取textview中的文字
        CharSequence char1 = textView.getText();
        // 判断是否为该对象
        if (char1 instanceof Spannable) {
            // 获取字数
            int end = char1.length();
            Spannable spannable = (Spannable) textView.getText();
            // 获取urlspan对象
            URLSpan urlSpans[] = spannable.getSpans(0, end, URLSpan.class);
            // 判断有么有超链接文字
            if (urlSpans.length == 0) {
                // With no links the text is left as it is and no copy is made.
                return;
            }
            // The builder copies the text together with its spans, so the new spans go onto this
            // copy and the TextView only sees them after setText below.
            SpannableStringBuilder styles = new SpannableStringBuilder(char1);
            // 设置点击事件
            for (URLSpan url : urlSpans) {
                String sString = url.getURL();
                CustomUrlSpan myURLSpan = new CustomUrlSpan(context, sString);
                // Each CustomUrlSpan covers exactly the range of the URLSpan it mirrors, e.g. a
                // link over characters 5 to 20 gets a custom span over 5 to 20, while the original
                // URLSpan stays in the copy as well.
                styles.setSpan(myURLSpan, spannable.getSpanStart(url), spannable.getSpanEnd(url),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textView.setText(styles);
        }
    }
}
