/*
 * Shows a list of phone contacts, one row each with avatar, name, role label and phone number. The
 * adapter reads straight from the list passed to its constructor, so changes to that list appear
 * after the owner calls notifyDataSetChanged. getView inflates a row only when no recycled view is
 * given and caches its child views in a Holder stored as the view's tag, so recycled rows skip the
 * findViewById lookups.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.PhoneContact;
import com.elneto.bureau.views.CircularImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PhoneContactAdapter extends BaseAdapter {

    private Context mContext;
    private List<PhoneContact> phoneContacts;

    public PhoneContactAdapter(Context context, List<PhoneContact> phoneContacts) {
        this.mContext = context;
        this.phoneContacts = phoneContacts;
    }

    @Override
    public int getCount() {
        return phoneContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just list positions, so they change when items are inserted, removed or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_phone_contact_item, null);
            holder.avatar = (CircularImage) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.phone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.callIcon = (ImageView) convertView.findViewById(R.id.ivCall);
            holder.userType = (TextView) convertView.findViewById(R.id.tvUType);
            convertView.setTag(holder);
        } else {
            // A recycled row still shows the previous contact; the avatar, role label, name and
            // phone are all set again below, so none of them keep stale data.
            holder = (Holder) convertView.getTag();
        }
        PhoneContact phoneContact = phoneContacts.get(position);


        // The portrait is loaded asynchronously by the shared ImageLoader with the app-wide
        // defaultUserOptions.
        ImageLoader.getInstance().displayImage(phoneContact.getPortrait_oss(), holder.avatar, GroupApplication.defaultUserOptions);
        // Only codes 11, 12 and 13 set a role label. Any other code clears the label's text.
        switch (phoneContact.getuType()) {
            case 11:
                //老师
                holder.userType.setText("老师");
                break;
            case 12:
                //管理员
                holder.userType.setText("管理员");
                break;
            case 13:
                //园长
                holder.userType.setText("园长");
                break;
            default:
                holder.userType.setText("");
                break;
        }
        holder.name.setText(phoneContact.getName());
        // Builds a small HTML string with the number in colour #333333 after the fixed "Tel："
        // prefix; Html.fromHtml turns it into styled text, so only the number gets that colour.
        // For a phone "12345" the row shows "Tel：" in the view's own colour followed by "12345" in
        // dark grey.
        String htmlPhoneContent = String.format("Tel：<font color='#333333'>%s</font>", phoneContact.getPhone());
        holder.phone.setText(Html.fromHtml(htmlPhoneContent));
        return convertView;
    }

    private class Holder {
        private CircularImage avatar;//头像
        private ImageView callIcon;
        private TextView name;
        private TextView phone;
        private TextView userType;
    }
}
