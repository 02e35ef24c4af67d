/*
 * Binds a list of children to rows that show the child's name, avatar, and each parent's name and
 * phone, grouped under a letter header taken from the child's first pinyin character. getView
 * recycles rows through a Holder kept as the view's tag. On every bind it first resets all fields
 * to an empty state, then fills them from the child's parent list according to each parent's
 * relation code. A single CallTelListener is attached to both phone views of each newly inflated
 * row and opens the dialer with the number shown. getPositionForSection and the header logic both
 * expect the list to be sorted by that letter, so that equal letters sit next to each other.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.bean.ParentInfo;
import com.elneto.bureau.utils.AvatarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 同学适配器
 * 
 */
public class ClassmateListViewAdapter extends BaseAdapter {

	/**
	 * Used both to inflate rows and to start the dialer from CallTelListener.
	 */
	private Context mContext;
	/**
	 * Kept by reference, not copied, so changes the caller makes to this list are what later
	 * getView calls read.
	 */
	private List<ChildInfo> mMates;
	/**
	 * One instance shared by every row; it reads the number from the clicked view, so it keeps no
	 * per-row state.
	 */
	CallTelListener mCallTelListener;
	/**
	 * The cast throws ClassCastException unless the application object is a GroupApplication.
	 */
	GroupApplication mApp;

	public ClassmateListViewAdapter(Context context, List<ChildInfo> mMates) {
		super();
		this.mContext = context;
		this.mMates = mMates;
		this.mCallTelListener = new CallTelListener();
		mApp = (GroupApplication) mContext.getApplicationContext();
	}

	@Override
	public int getCount() {
		return mMates.size();
	}

	/**
	 * Returns the live backing list, so edits made through it change what the adapter shows.
	 */
	public List<ChildInfo> getMates() {
		return mMates;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		final ChildInfo item = mMates.get(position);
		// Only a freshly inflated row has its views looked up and its phone listeners attached; a
		// recycled row reuses the Holder stored in its tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_classmate, null);
			holder.fatherView = convertView.findViewById(R.id.classmate_father);
			holder.motherView = convertView.findViewById(R.id.classmate_mother);
			ImageView ivChildPortrait = (ImageView) convertView
					.findViewById(R.id.iv_childPortrait);
			// 添加监听事件
			RelativeLayout rlChild = (RelativeLayout) convertView
					.findViewById(R.id.rl_child);
			// 孩子姓名
			TextView tvChildName = (TextView) convertView
					.findViewById(R.id.tvChildName);
			// 父亲姓名
			TextView tvFatherName = (TextView) convertView
					.findViewById(R.id.tv_father_name);
			// 母亲姓名
			TextView tvMotherName = (TextView) convertView
					.findViewById(R.id.tv_mother_name);
			// 父亲电话号码
			TextView tvFatherPhone = (TextView) convertView
					.findViewById(R.id.tvFatherPhone);
			// 母亲电话号码
			TextView tvMotherPhone = (TextView) convertView
					.findViewById(R.id.tvMotherPhone);
			// 父亲图标
			ImageView ivFather = (ImageView) convertView
					.findViewById(R.id.father_phone);
			// 母亲图标
			ImageView ivMother = (ImageView) convertView
					.findViewById(R.id.mother_phone);

			// 头布局
			TextView title = (TextView) convertView.findViewById(R.id.title);
			/**
			 * 父母预留
			 */
			LinearLayout ll_fphone = (LinearLayout) convertView
					.findViewById(R.id.ll_fphone);
			LinearLayout ll_mphone = (LinearLayout) convertView
					.findViewById(R.id.ll_mphone);

			ll_fphone.setVisibility(View.VISIBLE);
			ll_mphone.setVisibility(View.VISIBLE);

			rlChild.setTag(holder);
			tvFatherPhone.setOnClickListener(mCallTelListener);
			tvMotherPhone.setOnClickListener(mCallTelListener);

			holder.childName = tvChildName;
			holder.fatherPhone = tvFatherPhone;
			holder.childPortrait = ivChildPortrait;
			holder.motherPhone = tvMotherPhone;
			holder.fatherName = tvFatherName;
			holder.motherName = tvMotherName;
			holder.fatherIcon = ivFather;
			holder.motherIcon = ivMother;
			holder.childLayout = rlChild;
			holder.title = title;
			holder.fatherPhoneLayout = ll_fphone;
			holder.motherPhoneLayout = ll_mphone;

			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		// Records which child this row now shows, since a recycled row's holder still carries its
		// previous child.
		holder.position = position;
		holder.child = item;

		/**
		 * 对数据回显的处理
		 */

		// 设为空
		holder.fatherPhone.setText("");
		// Because rows are recycled, every field is cleared first so a child with no father or
		// mother does not keep the previous child's values; each name shows a placeholder and
		// stays disabled until a parent fills it.
		holder.fatherName.setText(Html.fromHtml("<font color='#f39800'>未添加</font>"));
		holder.fatherName.setEnabled(false);
		holder.motherPhone.setText("");
		holder.motherName.setText(Html.fromHtml("<font color='#f39800'>未添加</font>"));
		holder.childName.setText("");
		holder.motherName.setEnabled(false);
		holder.fatherPhoneLayout.setVisibility(View.GONE);
		holder.motherPhoneLayout.setVisibility(View.GONE);

		// 孩子有几个父母
		List<ParentInfo> parents = new ArrayList<ParentInfo>();
		// 获取孩子的父母信息
		parents = holder.child.getmParentInfo();
		// Relation 1 fills the father fields and 2 fills the mother fields, and any other value is
		// skipped. If two parents share a relation, the later one in the list overwrites the
		// earlier one.
		for (int j = 0; j < parents.size(); j++) {
			if (parents.get(j).getmRelation() == 1) {
				// 父亲
				ParentInfo parentInfo = parents.get(j);
				// The click listener dials this text after removing the leading " : " prefix.
				holder.fatherPhone.setText(" : " + parentInfo.getParentPhone());
				holder.fatherName.setText(parentInfo.getParentName());
				holder.fatherName.setEnabled(true);
				holder.fatherPhoneLayout.setVisibility(View.VISIBLE);
			}
			if (parents.get(j).getmRelation() == 2) {
				// 母亲
				ParentInfo parentInfo = parents.get(j);
				holder.motherPhone.setText(" : " + parentInfo.getParentPhone());
				holder.motherName.setText(parentInfo.getParentName());
				holder.motherName.setEnabled(true);
				holder.motherPhoneLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 对数据回显的处理
		 */
		if (item.getName() != null) {
			holder.childName.setText(item.getName());
			/**
			 * 控制字母的显示与隐藏
			 */
			if (position != 0
					&& item.getFirstPinYin() == mMates.get(position - 1)
							.getFirstPinYin()) {
				holder.title.setVisibility(View.GONE);
			} else {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(item.getFirstPinYin() + "");
			}

		} else {
			holder.childName.setText("");
		}
		item.getPortrait().getUrl();
		// AvatarUtil puts the child's portrait into the row's image view.
		AvatarUtil.setChildAvatar(item, holder.childPortrait);
		return convertView;
	}

	/**
	 * Linear scan that returns the index of the first child whose letter equals section, or -1 if
	 * there is none. Example: letters A, A, B give 2 for 'B' and -1 for 'C'.
	 */
	public int getPositionForSection(char section) {
		for (int i = 0; i < getCount(); i++) {
			if (mMates.get(i).getFirstPinYin() == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 拨打电话
	 */
	class CallTelListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			String atr = textView.getText().toString();// 获取电话号码
			// The prefix is stripped only when present, so text without it is dialed unchanged.
			if (atr.startsWith(" : ")) {
				atr = atr.substring(3);
			}
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no CALL_PHONE permission is involved.
			Intent call = new Intent("android.intent.action.DIAL",
					Uri.parse("tel:" + atr));
			mContext.startActivity(call);
		}
	}

	/**
	 * 视图保持器
	 */
	static class Holder {
		TextView fatherPhone, motherPhone, motherName, fatherName, childName, title;
		ImageView childPortrait, fatherIcon, motherIcon;
		ChildInfo child;
		View fatherView, motherView;
		RelativeLayout childLayout;
		LinearLayout fatherPhoneLayout, motherPhoneLayout;
		/**
		 * -1 marks a holder that has not yet been bound to a row.
		 */
		int position = -1;
	}
}
