/*
 * Array-backed adapter for a contact list of Users that also serves as a SectionIndexer for fast
 * scrolling. getView shows a letter header only where a user's header string differs from the
 * previous row's, along with the name, unit name and avatar. getSections builds the section titles
 * and both position maps in one pass. getPositionForSection and getSectionForPosition only read
 * those maps, so getSections must run before either is called. Section 0 is a fixed search title
 * mapped to position 0.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.Users;
import com.elneto.bureau.utils.AvatarUtil;
import com.elneto.bureau.views.Sidebar;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Users> implements
		SectionIndexer {

	private int res;

	private Sidebar sidebar;
	private LayoutInflater layoutInflater;
	/**
	 * Both maps are created and filled only in getSections and stay null until it runs.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	public ContactAdapter(Context context, int resource, List<Users> objects,
			Sidebar sidebar) {
		super(context, resource, objects);

		res = resource;
		this.sidebar = sidebar;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		if (convertView == null) {
			// A view is inflated only when there is no recycled view to reuse; all child views are
			// looked up again on every bind.
			view = layoutInflater.inflate(res, null);
		} else {
			view = convertView;
		}

		ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
		TextView unreadMsgView = (TextView) view
				.findViewById(R.id.unread_msg_number);
		TextView nameTextview = (TextView) view.findViewById(R.id.name);
		TextView headerTextview = (TextView) view.findViewById(R.id.header);
		TextView contenttextview = (TextView) view
				.findViewById(R.id.classorname);
		Users user = getItem(position);

		int curutype = user.getUtype();

		String header = user.getHeader();
		// The header shows on the first row, or when this row's header is non-null and differs
		// from the previous row's. An empty header is hidden, and a null header on a later row is
		// hidden too. Example: headers A, A, B show on rows 0 and 2.
		if (position == 0
				|| (header != null && !header.equals(getItem(position - 1)
						.getHeader()))) {
			if ("".equals(header)) {
				headerTextview.setVisibility(View.GONE);
			} else {
				headerTextview.setVisibility(View.VISIBLE);
				headerTextview.setText(header);
			}
		} else {
			headerTextview.setVisibility(View.GONE);
		}

		// 显示名字
		if (curutype == 13) {
			nameTextview.setText(user.getUserName() + "(园长)");
		} else {
			nameTextview.setText(user.getUserName());
		}
		if (unreadMsgView != null) {
			unreadMsgView.setVisibility(View.INVISIBLE);
		}
		// Resetting to the default image first means a recycled row does not start with the
		// previous user's picture before AvatarUtil sets this one.
		avatar.setImageResource(R.drawable.default_user_avatar);
		contenttextview.setText(user.getUnitName());
		AvatarUtil.setBureauAvatar(user, avatar);
		return view;
	}

	@Override
	public Users getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public int getPositionForSection(int section) {
		// SparseIntArray.get returns 0 for a missing key, so an unknown section maps to position
		// 0.
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * Example with headers "", A, A, B: titles start as [search]; i=1 adds A as section 1 at
	 * position 1; i=2 stays in section 1; i=3 adds B as section 2 at position 3. Item 0's header
	 * is never read, because it is always in section 0.
	 */
	@Override
	public Object[] getSections() {
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		List<String> list = new ArrayList<String>();
		list.add(getContext().getString(R.string.search_header));
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);
		for (int i = 1; i < count; i++) {

			String letter = getItem(i).getHeader();
			int section = list.size() - 1;
			if (list.get(section) != null
					&& !(list.get(section).equals(letter))) {
				list.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}

}
