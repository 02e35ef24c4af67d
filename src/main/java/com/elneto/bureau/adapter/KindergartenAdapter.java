/*
 * Lists schools with the principal, the class count and the teacher count, and, when built with
 * show set to true, the child count. Tapping any row opens GartenInformationActivity with that
 * school's id. Rows are recycled through a static Holder kept in the view's tag, and the click
 * listener and child-count visibility are applied again on every bind.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.activity.GartenInformationActivity;
import com.elneto.bureau.bean.School;

import java.util.ArrayList;
import java.util.List;

public class KindergartenAdapter extends BaseAdapter {

	private List<School> schoolList = new ArrayList<School>();
	private Context mContext;
	/**
	 * Fixed at construction, it decides for every row whether the child-count block is visible.
	 */
	private boolean showManagement;

	public KindergartenAdapter(Context mContext, List<School> schoolList, boolean show) {
		this.mContext = mContext;
		this.schoolList = schoolList;
		showManagement = show;
	}

	@Override
	public int getCount() {
		return schoolList.size();
	}

	@Override
	public Object getItem(int position) {
		return schoolList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_kindergarten, null);
			holder.gartenNameText = (TextView) convertView.findViewById(R.id.tvGartenName);
			holder.leaderText = (TextView) convertView.findViewById(R.id.tvLeader);
			holder.classNumText = (TextView) convertView.findViewById(R.id.tvClassNum);
			holder.teacherNumText = (TextView) convertView.findViewById(R.id.tvTeacherNum);
			holder.childNumText = (TextView) convertView.findViewById(R.id.tvChildrenNum);
			holder.childNumLayout=(RelativeLayout) convertView.findViewById(R.id.rlChildNum);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Final so the row's click listener captures the school currently bound to it.
		final School school = schoolList.get(position);
		// Set on the whole row on each bind, replacing the listener of the school the recycled
		// view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, GartenInformationActivity.class).putExtra("schoolId", school.getSchool_id()));
			}
		});
		// A leading space is added before the name.
		holder.gartenNameText.setText(" " + school.getName());
		holder.leaderText.setText(school.getPrincipal_name());
		// The number is turned into a string because TextView.setText(int) would treat a bare int
		// as a string resource id.
		holder.classNumText.setText(school.getClassnumber() + "");
		holder.teacherNumText.setText(school.getTeachernumber() + "");
		// Both branches set the visibility, so a recycled row never keeps the state from its
		// previous bind.
		if (showManagement) {
			holder.childNumLayout.setVisibility(View.VISIBLE);
			holder.childNumText.setText(school.getChildnumber() + "");
			
		} else {
			holder.childNumLayout.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class Holder {
		private TextView gartenNameText;
		private TextView leaderText;
		private TextView classNumText;
		private TextView teacherNumText;
		private TextView childNumText;
		private  RelativeLayout childNumLayout;
	}

}
