/*
 * Shows existing groups with their name and member count, and lets the user delete one after a
 * confirmation dialog. Confirming starts a DeleteGroupTask on the AsyncTask thread pool, which
 * calls the delete API in the background. On a success code the task removes the group from the
 * list shared with the caller and redraws. When that removal leaves the list empty, the listener
 * passed to the constructor is told, so the owning screen can react. Rows are recycled through a
 * Holder stored as the view tag.
 */
package com.elneto.bureau.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.GroupMainActivity;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 已有群组列表适配器
 *
 */
public class AllGroupAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The constructor replaces this with the caller's list, so removals made here also change that
	 * list.
	 */
	private List<GroupBean> groupBeens = new ArrayList<GroupBean>();
    private GroupApplication mApp;
    private GroupMainActivity.OnGroupDeleteListener onGroupDeleteListener;

	public AllGroupAdapter(Context context, GroupApplication app, List<GroupBean> growthBeens, GroupMainActivity.OnGroupDeleteListener listener) {
		mContext = context;
		groupBeens = growthBeens;
        mApp = app;
        onGroupDeleteListener = listener;
	}

	public int getCount() {
		return groupBeens.size();
	}

	public Object getItem(int i) {
		return groupBeens.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(final int position, View convertView, ViewGroup viewGroup) {
        Holder holder;
        if (null == convertView) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.all_group_list_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvGroupName);
            holder.numView = (TextView) convertView.findViewById(R.id.tvGroupNum);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.ivDelete);
            // Only a placeholder, because every bind overwrites it with the row's group.
            holder.group = new GroupBean();
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.group = groupBeens.get(position);
        holder.nameView.setText(holder.group.getGroupName());
        holder.numView.setText("成员" + holder.group.getGroupNum() +"人");
        // A final copy for the click listener, so the dialog deletes the group shown when the row
        // was bound. The listener is set again on every bind so a recycled row points at its
        // current group.
        final GroupBean boundGroup = holder.group;
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("确定要删除此群组?");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The group id is read when the user confirms, from the group
                        // captured at bind time.
                        DeleteGroupTask deleteTask = new DeleteGroupTask(boundGroup.getGroupId(),
                                onGroupDeleteListener);
                        // THREAD_POOL_EXECUTOR lets deletes run in parallel instead of queuing on
                        // AsyncTask's default serial executor.
                        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        return convertView;
	}

    /**
     * 删除群组异步任务
     *
     */
    public class DeleteGroupTask extends AsyncTask<String, Void, Result> {

        private GroupMainActivity.OnGroupDeleteListener listener;
        private String groupId;

        public DeleteGroupTask(String groupId, GroupMainActivity.OnGroupDeleteListener listener) {
            this.groupId = groupId;
            this.listener = listener;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Result doInBackground(String... strings) {
            // Any exception from the API call is printed and leaves the result null, which
            // onPostExecute treats as nothing to do.
            Result res = null;
            try {
                res = ApiClient.deleteGroup(mApp, groupId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            try {
                // Only a non-null entity together with this response code counts as a successful
                // delete; any other result leaves the list untouched.
                if (result.entity != null && result.getCode().equals("32112")) {
                    for (int i=0; i<groupBeens.size(); i++) {
                        if (groupBeens.get(i).getGroupId().equals(groupId)) {
                            groupBeens.remove(i);
                        }
                    }
                    // Checked after the removal, so the listener fires only once the last group is
                    // gone.
                    if (groupBeens.size() == 0) {
                        listener.onGroupDelete();
                    }
                    // onPostExecute runs on the main thread, so the list can be redrawn here
                    // directly.
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Exceptions while handling the result, such as a null code, are printed and
                // swallowed.
                e.printStackTrace();
            }

        }
    }

    private class Holder {
        private TextView nameView;
        private TextView numView;
        private ImageView deleteView;
        private GroupBean group;

    }
}
