/*
 * Lists a school's classes, showing each class name, its teachers joined into one line and the
 * number of children. The details text in every row opens ClassMateActivity for that class,
 * passing the class id, the class name and the school name as extras. Rows are recycled through a
 * Holder kept in the view's tag.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.activity.ClassMateActivity;
import com.elneto.bureau.bean.Class;

import java.util.ArrayList;
import java.util.List;

public class GartenInformationAdapter extends BaseAdapter {

	/**
	 * The empty list is only an initial value, because the constructor always assigns the caller's
	 * list in its place.
	 */
	private List<Class> classList = new ArrayList<Class>();
	private Context mContext;

	public GartenInformationAdapter(Context mContext, List<Class> classList) {
		this.mContext = mContext;
		this.classList=classList;
	}

	@Override
	public int getCount() {
		return classList.size();
	}

	@Override
	public Object getItem(int position) {
		return classList.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_garteninformation, null);
			holder.gartenNameText=(TextView) convertView.findViewById(R.id.tvGartenName);
			holder.teacherText=(TextView) convertView.findViewById(R.id.tvTeacher);
			holder.childNumText=(TextView) convertView.findViewById(R.id.tvChildrenNum);
			holder.detailsText=(TextView) convertView.findViewById(R.id.tvDetails);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Declared final so the click listener below can capture the class bound to this row.
		final Class clazz=classList.get(position);
		holder.gartenNameText.setText(" "+clazz.getName());
		// Builds the teacher line by putting "、" between names, so teachers A, B and C give
		// "A、B、C", one teacher gives just that name and no teachers gives an empty line.
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<clazz.getTeachers().size();i++){
			if(i==0){
				sb.append(clazz.getTeachers().get(i).getName());
			}else{
				sb.append("、"+clazz.getTeachers().get(i).getName());
			}
		}
		holder.teacherText.setText(sb.toString());
		// Adds the suffix "人" to the child count, so 25 gives "25人".
		holder.childNumText.setText(clazz.getChildnumber()+"人");
		// The listener is set again on each bind, so a recycled row opens the class it now shows
		// and not the one it first showed.
		holder.detailsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext,ClassMateActivity.class);
				intent.putExtra("classId",clazz.getClass_id());
				intent.putExtra("className", clazz.getName());
				intent.putExtra("schoolName", clazz.getSchoolName());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	static class Holder {
		TextView gartenNameText;
		TextView teacherText;
		TextView childNumText;
		TextView detailsText;
	}

}
