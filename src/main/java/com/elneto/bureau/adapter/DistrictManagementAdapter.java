/*
 * Lists districts with an edit action and a delete action on each row. Edit starts
 * AddDistrictActivity for a result through the hosting activity, passing the area, district id and
 * district name. Delete asks for confirmation, then runs DeleteDistrictTask: it calls ApiClient in
 * the background and, on the main thread, removes the row by id, notifies the activity through
 * DeletDistrictListener, refreshes the list and shows the server's message. The context must be a
 * DistrictManagementActivity, because the edit click casts it to one.
 */
package com.elneto.bureau.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.AddDistrictActivity;
import com.elneto.bureau.activity.DistrictManagementActivity;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.DistrictBean;

import java.util.ArrayList;
import java.util.List;

public class DistrictManagementAdapter extends BaseAdapter {

	private static final int REQUEST_CODE = 0x1B1C;
	private Context mContext;
	private GroupApplication mApp;
	/**
	 * Replaced by the caller's list in the constructor, so removals made after a delete also
	 * change that list.
	 */
	private List<DistrictBean> districtBeens = new ArrayList<DistrictBean>();
	private DistrictManagementActivity.DeletDistrictListener deletDistrictListener;

	public DistrictManagementAdapter(Context context, GroupApplication mApp,
			List<DistrictBean> districtBeens,
			DistrictManagementActivity.DeletDistrictListener deletDistrictListener) {
		this.mContext = context;
		this.mApp = mApp;
		this.districtBeens = districtBeens;
		this.deletDistrictListener = deletDistrictListener;
	}

	@Override
	public int getCount() {
		return districtBeens.size();
	}

	@Override
	public Object getItem(int position) {
		return districtBeens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.district_list_item, null);
			holder.districtName = (TextView) convertView
					.findViewById(R.id.tvDistrict);
			holder.areaName = (TextView) convertView.findViewById(R.id.tvArea);
			holder.editView = (TextView) convertView.findViewById(R.id.tvEdit);
			holder.deleteView = (TextView) convertView
					.findViewById(R.id.tvDelete);
			holder.district = new DistrictBean();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.district = districtBeens.get(position);
		holder.districtName.setText(holder.district.getDistrictName());
		holder.areaName.setText(holder.district.getAreaName());
		// The district is captured when the row is bound, so a confirmed delete uses the district
		// this row showed at that moment.
		final DistrictBean boundDistrict = holder.district;
		holder.editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AddDistrictActivity.class);
				// Edit reads the list by position at the moment of the click.
				intent.putExtra("area", districtBeens.get(position)
						.getAreaName());
				intent.putExtra("districtId", districtBeens.get(position)
						.getDistrictId());
				intent.putExtra("district", districtBeens.get(position)
						.getDistrictName());
				((DistrictManagementActivity)mContext).startActivityForResult(intent, 6940);
			}
		});

		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every delete click; cancelling only dismisses it.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
				dialogBuilder.setMessage("确认删除该区域?");
				// The id is taken from the district bound to this row. The thread-pool executor
				// runs the task alongside other AsyncTasks instead of queueing it behind them on
				// the default serial executor.
				dialogBuilder.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								(new DeleteDistrictTask(boundDistrict.getDistrictId(), position))
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR);
								dialog.dismiss();
							}
						});
				dialogBuilder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialogBuilder.show();
			}
		});
		return convertView;
	}

	private class Holder {
		private TextView districtName;
		private TextView areaName;
		private TextView editView;
		private TextView deleteView;
		private DistrictBean district;
	}

	private class DeleteDistrictTask extends
			AsyncTask<String, Integer, Result> {
		private String districtId;
		private int position;

		public DeleteDistrictTask(String districtId, int position) {
			this.districtId = districtId;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(String... params) {
			// The network call runs off the main thread; requestDeletion turns any failure into a
			// null result.
			return requestDeletion(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		/**
		 * Any exception is printed and null is returned, which handleResult reports as a network
		 * error.
		 */
		protected Result requestDeletion(String... params) {
			Result result = null;
			try {
				result = ApiClient.deleteDistrict(mApp, districtId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleResult(Result result) {
			super.onPostExecute(result);
			// There are three outcomes. A null result or a null entity shows the net_error toast.
			// Code 21002 removes the row and shows the server message. Any other code only shows
			// the server message.
			if (result != null && result.entity != null) {
				if (result.getCode().equals("21002")) {
					try {
						// Removal finds the row by the id captured at confirm time, because other
						// deletes may have shifted indices while this one was running.
						for (int i = 0; i < districtBeens.size(); i++) {
							if (districtId.equals(districtBeens.get(i).getDistrictId())) {
								districtBeens.remove(i);
								break;
							}
						}
						// The activity is told only after the row has left the list, and the list
						// is redrawn after that.
						deletDistrictListener.onDeleteDistrictListener();
						DistrictManagementAdapter.this.notifyDataSetChanged();
						Toast.makeText(mContext, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
