/*
 * Shows schools as checkbox rows whose checked state lives in a static position-to-Boolean map.
 * Building an adapter replaces that map and seeds every current position with false. Because the
 * map is static, callers can read or replace the selection through getIsSelected and setIsSelected
 * without holding the adapter. Any adapter built later resets the selection for all readers.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.HolderForCheckboxList;
import com.elneto.bureau.bean.School;

import java.util.HashMap;
import java.util.List;

public class GardenAdapter extends BaseAdapter {
	private Context mContext;
	private List<School> schoolsList;
	/**
	 * Keyed by list position rather than school id, so the keys only line up with schoolsList
	 * while its order stays unchanged.
	 */
	public static HashMap<Integer,Boolean> isSelected;

	public GardenAdapter(Context mContext, List<School> schoolsList) {
		this.mContext = mContext;
		this.schoolsList = schoolsList;
		isSelected = new HashMap<Integer, Boolean>();
		// Must run after schoolsList is assigned, because initDate loops up to getCount, which
		// reads that list.
		initDate();
	}

	@Override
	public int getCount() {
		return schoolsList.size();
	}

	@Override
	public Object getItem(int position) {
		return schoolsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getSchoolId(int position) {
		return schoolsList.get(position).getSchool_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderForCheckboxList holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.garden_list_item, null);
			holder = new HolderForCheckboxList();
			holder.gardenName = (TextView) convertView
					.findViewById(R.id.garden_name);
			holder.gardenBox = (CheckBox) convertView
					.findViewById(R.id.garden_box);
			convertView.setTag(holder);
		} else {
			holder = (HolderForCheckboxList) convertView.getTag();
		}
				School item = schoolsList.get(position);
				holder.gardenName.setText(item.getName());
				// Unboxes the map entry for this position, so every position shown must already
				// have an entry seeded by initDate or put by a caller.
				holder.gardenBox.setChecked(getIsSelected().get(position));

		return convertView;
	}

	/**
	 * Gives each position 0 to getCount()-1 an unchecked entry, for example keys 0, 1 and 2 for
	 * three schools.
	 */
	private void initDate() {
		for (int i = 0; i < getCount(); i++) {
			getIsSelected().put(i, false);
		} 
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * Replaces the map shared by every GardenAdapter, so the next getView on any instance reads
	 * the new one.
	 */
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		GardenAdapter.isSelected = isSelected;
	}

}
