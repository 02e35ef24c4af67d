/*
 * Lists groups with a checkbox each, keeps at most one checked, and reports the choice to a
 * listener. The constructor checks the row whose group id equals the given id. getView binds the
 * name and member count and opens GroupActivity when the check text is tapped. On a checkbox
 * change, it clears every other flag, then tells the listener the chosen group, or empty values
 * once nothing is checked, and redraws. The checks array follows groupBeens by index and is sized
 * once from the list given at construction.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.ChooseGroupAcitivity;
import com.elneto.bureau.activity.GroupActivity;
import com.elneto.bureau.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupAdapter extends BaseAdapter {
	private GroupApplication mApp;
	private Context mContext;
	/**
	 * One flag per group, at the same index as in groupBeens.
	 */
	private boolean[] checks;
	private List<GroupBean> groupBeens = new ArrayList<GroupBean>();
	private ChooseGroupAcitivity.OnGroupCheckListener onGroupCheckListener;
public 	ChooseGroupAdapter(Context context,GroupApplication app,String groupId,List<GroupBean> beens,ChooseGroupAcitivity.OnGroupCheckListener listener){
		this.mContext = context;
		this.groupBeens = beens;
		this.mApp = app;
		this.onGroupCheckListener = listener;
		checks = new boolean[beens.size()];
		// A null or empty id leaves every flag false, so no row starts checked.
		if(groupId!=null&&!groupId.equals("")){
			for(int i=0;i<beens.size();i++){
				if(beens.get(i).getGroupId().equals(groupId)){
					checks[i] = true;
				}
			}
		}
	}
	
		@Override
		public int getCount() {
			return groupBeens.size();
		}

		@Override
		public Object getItem(int arg0) {
			return groupBeens.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.choose_group_list_item, null);
				holder.groupName = (TextView) convertView.findViewById(R.id.tvGroupName);
				holder.groupNum = (TextView) convertView.findViewById(R.id.tvGroupNum);
				holder.checkText = (TextView) convertView.findViewById(R.id.tvCheck);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				holder.group = new GroupBean();
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			// Rebinds the group for this position, because the holder may belong to a recycled
			// row.
			holder.group = groupBeens.get(position);
			holder.groupName.setText(holder.group.getGroupName());
			 
	    	 // Wraps the member count in a fixed text label.
	    	 holder.groupNum.setText("成员"+holder.group.getGroupNum()+"人");
	    	 
	    	 holder.checkText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,GroupActivity.class);
					// The group is read from the list when the click happens, using the position
					// captured at bind time.
					intent.putExtra("groupId", groupBeens.get(position).getGroupId());
					intent.putExtra("groupName", groupBeens.get(position).getGroupName());
					intent.putExtra("from", 2);
					mContext.startActivity(intent);
				}
			});
	    	 // This listener is set before setChecked below, so any change setChecked causes is
	    	 // handled by the listener for this row's position.
	    	 holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checks[position] = isChecked;
					if(isChecked){
						// Keeps a single selection. Checking row 2 of 4 leaves only checks[2]
						// true.
						for(int i=0;i<checks.length;i++){
							if(i!=position){
								checks[i] = false;
							}
						}
					}
					if(isChecked){
						onGroupCheckListener.onGroupCheckChanged(groupBeens.get(position).getGroupId(),groupBeens.get(position).getGroupName(),groupBeens.get(position).getGroupNum());
					}else{
						// flag stays true only when no row is checked. The listener then gets an
						// empty id and name with a count of 0.
						boolean flag = true;
						for(int i =0;i<checks.length;i++){
							if(checks[i]){
								flag = false;
							}
						}
						if(flag){
							onGroupCheckListener.onGroupCheckChanged("","",0);
						}
					}
					// Redraws the list so the other rows' checkboxes show their cleared flags.
					notifyDataSetChanged();
				}
			});
	    	 if(checks.length>0){
	    		 holder.checkBox.setChecked(checks[position]);
	    	 }
			return convertView;
		}
		private class Holder{
			private TextView groupName;
			private TextView groupNum;
			private TextView checkText;
			private CheckBox checkBox;
			private GroupBean group;
		}
}
