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
import com.elneto.bureau.bean.GroupTeacherBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows teachers in a list ordered by the first pinyin letter, with a letter header on the first
 * row of each letter group. getPositionForSection finds the first row for a letter, for example so
 * an index bar can jump to it. Headers rely on the list being sorted, because each row compares
 * its letter only with the row just above it.
 */
public class GroupAdapter extends BaseAdapter {

	private Context mContext;
	private List<GroupTeacherBean> groupTeacherBeens = new ArrayList<GroupTeacherBean>();// 获取教师数据

	public GroupAdapter(Context mContext, List<GroupTeacherBean> teacherBeens) {
		this.mContext = mContext;
		this.groupTeacherBeens = teacherBeens;
	}

	@Override
	public int getCount() {
		return groupTeacherBeens.size();
	}

	@Override
	public Object getItem(int position) {
		return groupTeacherBeens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 查找首字母为section的第一项的位置，找不到时返回-1
	 * 
	 * @param section
	 * @return
	 */
	public int getPositionForSection(char section) {

		// Scans from the top and stops at the first match, so the letters A, A, B give 2 for 'B'
		// and -1 for 'C'.
		for (int i = 0; i < getCount(); i++) {
			if (groupTeacherBeens.get(i).getFirstPinYin() == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.portraitView = (ImageView) convertView.findViewById(R.id.ivPortrait);
			holder.teacherNameText = (TextView) convertView.findViewById(R.id.tvTeacherName);
			holder.gartenNameText = (TextView) convertView.findViewById(R.id.tvGartenName);
			// This placeholder bean is always replaced below by the bean for the row being bound.
			holder.teacher = new GroupTeacherBean();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
			
		}
		// Storing the bean in the holder keeps the recycled view tied to the teacher it currently
		// shows.
		holder.teacher = groupTeacherBeens.get(position);
		
		holder.teacherNameText.setText(holder.teacher.getTeacherName());
		holder.gartenNameText.setText(holder.teacher.getTeacherGarden());
		
		// Loads the portrait URL into the recycled ImageView with the shared default user options.
		ImageLoader.getInstance().displayImage(holder.teacher.getTeacherPortrait(), holder.portraitView, GroupApplication.defaultUserOptions);	
		
		// 根据position获取分类的首字母的Char ascii值
		int section = holder.teacher.getFirstPinYin();
		// 与上一项首字母不同时，为该分类首次出现，显示标题

		if (position == 0 || section != groupTeacherBeens.get(position - 1).getFirstPinYin()) {
				// For the letters A, A, B the header shows "A" at position 0 and "B" at position
				// 2, and is hidden at position 1.
				holder.titleText.setVisibility(View.VISIBLE);
				holder.titleText.setText(""+holder.teacher.getFirstPinYin());
		
		} else {
			// Hidden explicitly because a recycled view may have shown a header for its earlier
			// row.
			holder.titleText.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private class Holder {

		private TextView titleText;
		private ImageView portraitView;
		private TextView teacherNameText;
		private TextView gartenNameText;
		private GroupTeacherBean teacher;
	}

}
