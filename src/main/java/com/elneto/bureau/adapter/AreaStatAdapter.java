/*
 * Lists per-district statistics: the district name, the total count, boy and girl counts, and two
 * progress views. Each progress view takes a count, the total and a rate from the bean. Rows are
 * inflated once and rebound through a Holder kept as the view tag. The list passed to the
 * constructor is read directly, so the caller updates it and calls notifyDataSetChanged to
 * refresh.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.AreaStatBean;
import com.elneto.bureau.views.NumberBoyProgressView;
import com.elneto.bureau.views.NumberGirlProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域统计列表适配器
 *
 */
public class AreaStatAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The empty default is replaced in the constructor by the caller's list.
	 */
	private List<AreaStatBean> areaStatBeens = new ArrayList<AreaStatBean>();

	public AreaStatAdapter(Context context, List<AreaStatBean> growthBeens) {
		mContext = context;
		areaStatBeens = growthBeens;
	}

	public int getCount() {
		return areaStatBeens.size();
	}

	public Object getItem(int i) {
		return areaStatBeens.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(final int position, View convertView, ViewGroup viewGroup) {
        Holder holder;
        if (null == convertView) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.area_stat_list_item, null);

            holder.areaView = (TextView) convertView.findViewById(R.id.tvArea);
            holder.totalView = (TextView) convertView.findViewById(R.id.tvTotal);
            holder.boyProgress = (NumberBoyProgressView) convertView.findViewById(R.id.pbBoy);
            holder.girlProgress = (NumberGirlProgressView) convertView.findViewById(R.id.pbGirl);
            holder.boyNumView = (TextView) convertView.findViewById(R.id.tvBoyNum);
            holder.girlNumView = (TextView) convertView.findViewById(R.id.tvGirlNum);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.areaView.setText(areaStatBeens.get(position).getDistrictName());
        // Numbers get "" appended so that setText receives text; passing a bare int would make
        // setText treat it as a string resource id.
        holder.totalView.setText(areaStatBeens.get(position).getTotalNum()+"");
        holder.boyNumView.setText(areaStatBeens.get(position).getBoyNum()+"");
        holder.girlNumView.setText(areaStatBeens.get(position).getGirlNum()+"");
        // Each bar gets its own count and rate along with the same district total. How these are
        // drawn is left to the progress view classes.
        holder.boyProgress.setProgress(areaStatBeens.get(position).getBoyNum(),
                areaStatBeens.get(position).getTotalNum(),
                areaStatBeens.get(position).getBoyRate());
        holder.girlProgress.setProgress(areaStatBeens.get(position).getGirlNum(),
                areaStatBeens.get(position).getTotalNum(),
                areaStatBeens.get(position).getGirlRate());
        return convertView;
	}

    private class Holder {
        private TextView areaView;
        private TextView totalView;
        private NumberBoyProgressView boyProgress;
        private NumberGirlProgressView girlProgress;
        private TextView boyNumView;
        private TextView girlNumView;
    }
}
