/*
 * Lists teachers for choosing group members, each row showing a letter header, portrait, name,
 * garden name and a checkbox. Selection is kept in two places: the checked flag on each
 * GroupTeacherBean and the checkGroupTeacherBeans list. The checkbox listener keeps both in step,
 * matching teachers by id, and then calls the activity's listener. Tapping the row only flips the
 * checkbox, so every change goes through that one listener. setCheckGroupTeacherBeans lets the
 * caller supply the list that collects the selections.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.CreateGroupActivity;
import com.elneto.bureau.bean.GroupTeacherBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建群组适配器
 * 
 */
public class CreateGroupAdapter extends BaseAdapter {

	private Context mContext;
	private List<GroupTeacherBean> groupTeacherBeans = new ArrayList<GroupTeacherBean>();
	/**
	 * Selected teachers. The checkbox listener adds a teacher only if no entry with the same
	 * teacher id is already present. After the setter runs, this is the caller's list and is
	 * edited in place.
	 */
	private List<GroupTeacherBean> checkGroupTeacherBeans = new ArrayList<GroupTeacherBean>();
	private CreateGroupActivity.OnMateCheckedChangeListener listener;

	public CreateGroupAdapter(Context context,
			List<GroupTeacherBean> groupTeacherBeans,
			CreateGroupActivity.OnMateCheckedChangeListener listener) {
		this.mContext = context;
		this.groupTeacherBeans = groupTeacherBeans;
		this.listener = listener;
	}

	public void setCheckGroupTeacherBeans(
			List<GroupTeacherBean> checkGroupTeacherBeans) {
		// The list is taken by reference, so the caller sees every addition and removal made by
		// the checkbox listener.
		this.checkGroupTeacherBeans = checkGroupTeacherBeans;
	}

	@Override
	public int getCount() {
		return groupTeacherBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return groupTeacherBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the index of the first teacher with the given letter, or -1 if there is none, using
	 * the same scan as the classmate adapter.
	 */
	public int getPositionForSection(char section) {
		for (int i = 0; i < getCount(); i++) {
			if (groupTeacherBeans.get(i).getFirstPinYin() == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holder = null;

		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.create_group_list_item, null);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlItem);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.portraitView = (ImageView) convertView.findViewById(R.id.ivPortrait);
			holder.teacherNameView = (TextView) convertView.findViewById(R.id.tvTeacherName);
			holder.gardenNameView = (TextView) convertView.findViewById(R.id.tvGartenName);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

			// Placeholder only; it is overwritten with the real item below on every bind.
			holder.teacher = new GroupTeacherBean();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		}
		holder.teacher = groupTeacherBeans.get(position);

		holder.teacherNameView.setText(holder.teacher.getTeacherName());
		holder.gardenNameView.setText(holder.teacher.getTeacherGarden());

		// A new listener is attached on each bind and captures this position, so a recycled
		// checkbox acts for the row it now shows. It is attached before the state is restored
		// below, so that setChecked runs this bookkeeping whenever the state actually changes.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Example: selected ids [7, 9]. Checking id 9 finds a match, so nothing is added.
				// Unchecking id 9 removes its entry. Checking id 5 appends it.
				boolean isRepetitive = false;
				for (int i = 0; i < checkGroupTeacherBeans.size(); i++) {
					if (checkGroupTeacherBeans
							.get(i)
							.getTeacherId()
							.equals(groupTeacherBeans.get(position)
									.getTeacherId())) {
						isRepetitive = true;
					}
				}

				if (isChecked) {
					// 选中
					if (!isRepetitive) {
						checkGroupTeacherBeans
								.add(groupTeacherBeans.get(position));
					}

				} else {
					// 反选
					if (isRepetitive) {
						int i = 0;
						for (; i < checkGroupTeacherBeans.size(); i++) {
							if (checkGroupTeacherBeans
									.get(i)
									.getTeacherId()
									.equals(groupTeacherBeans.get(position)
											.getTeacherId())) {
								checkGroupTeacherBeans.remove(i);
							}
						}
					}
				}
				// The bean flag is updated on every change, and the row click below reads this
				// flag to decide which way to toggle.
				groupTeacherBeans.get(position).setChecked(isChecked);
				listener.mateCheckedChange();
			}
		});

		holder.checkBox.setChecked(holder.teacher.isChecked());
		final Holder holderRef = holder;

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row click only flips the checkbox; the list update and the activity callback
				// happen in the checkbox listener.
				if (groupTeacherBeans.get(position).isChecked()) {
					holderRef.checkBox.setChecked(false);

				} else {
					holderRef.checkBox.setChecked(true);
				}
			}
		});

		// Loaded through the shared ImageLoader with the application's default user display
		// options.
		ImageLoader.getInstance().displayImage(holder.teacher.getTeacherPortrait(),
				holder.portraitView, GroupApplication.defaultUserOptions);

		// Same header rule as the other lists: the letter is hidden when it equals the previous
		// teacher's letter, so the list needs to be sorted by letter.
		if ((position != 0)
				&& (holder.teacher.getFirstPinYin() == groupTeacherBeans
						.get(position - 1).getFirstPinYin())) {

			holder.titleView.setVisibility(View.GONE);
		} else {
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText("" + holder.teacher.getFirstPinYin());
		}

		return convertView;
	}

	private class Holder {
		private RelativeLayout itemLayout;
		private TextView titleView;
		private ImageView portraitView;
		private TextView teacherNameView;
		private TextView gardenNameView;
		private GroupTeacherBean teacher;
		private CheckBox checkBox;
	}
}
