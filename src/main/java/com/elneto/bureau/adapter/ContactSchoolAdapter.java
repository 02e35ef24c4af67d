/*
 * Shows each School's name as one row, reusing row views through a holder kept in the view's tag.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.School;

import java.util.List;

/**
 * Adapter over the caller's school list, held by reference. Changes to that list show after
 * notifyDataSetChanged.
 */
public class ContactSchoolAdapter extends BaseAdapter {

    private Context mContext;
    private List<School> schools;

    public ContactSchoolAdapter(Context context, List<School> schools) {
        this.mContext = context;
        this.schools = schools;
    }

    @Override
    public int getCount() {
        return schools.size();
    }

    @Override
    public Object getItem(int position) {
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id does not stay with a school when the list
        // changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // A new row is made only when there is none to recycle. Because the parent is null,
            // the layout params on the row's XML root are not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact_school, null);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Set on every bind because a recycled row still shows the previous school.
        holder.name.setText(schools.get(position).getName());
        return convertView;
    }

    private class Holder {
        private TextView name;
    }
}
