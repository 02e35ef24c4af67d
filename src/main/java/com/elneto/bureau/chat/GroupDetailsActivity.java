/*
 * Shows a group chat's details screen: a grid of members fetched from the server, the group name
 * with a member count, a checkbox for the group's message-receive type and a row that clears the
 * local conversation history. onCreate reads groupId and bureauId from the launching intent. It
 * then starts a tribe fetch whose callback sets the checkbox, and starts GetGroupUsersTask, whose
 * result builds the GridAdapter. Clearing history goes through either a confirm dialog or
 * onActivityResult; both show progressDialog before calling clearGroupHistory, which depends on
 * that dialog being set. The static instance points at the most recently created activity until
 * onDestroy clears it.
 */
package com.elneto.bureau.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.UserInfo;
import com.elneto.bureau.utils.AvatarUtil;
import com.elneto.bureau.views.ExpandGridView;

import java.util.List;

import org.json.JSONObject;

/**
 * 群详情
 */
public class GroupDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult maps to clearing all group messages, acted on only when
     * the result is RESULT_OK.
     */
    private static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 3;
    /**
     * Assigned in onCreate and set back to null in onDestroy.
     */
    public static GroupDetailsActivity instance;
    private RelativeLayout clearAllHistory;
    private ExpandGridView userGridview;
    private String groupId;
    private String bureauId;
    private ProgressDialog progressDialog;
    private GridAdapter adapter;
    private ProgressBar loadingPB;
    /**
     * 保存共享存储器
     *
     */
    private SharedPreferences sharedPreference;
    private int seting = 0;
    private RelativeLayout rl_switch_block_groupmsg;
    private CheckBox confirm_checkbox;
    private static final String TAG = "GroupDetailsActivity";
    private TextView groupName;
    private IYWTribeService mTribeService;
    private YWTribe mTribe;
    /**
     * Message-receive type read from mTribe; 0 shows the checkbox checked, any other value shows
     * it unchecked.
     */
    private int mMsgRecFlag;
    private GetGroupUsersTask mGetGroupUsersTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        instance = this;
        // 共享参数
        sharedPreference = getSharedPreferences(
                "GroupDetailSeting",
                MODE_PRIVATE);
        // groupId must parse as a long, because every tribe and conversation lookup passes it
        // through Long.valueOf; a null or non-numeric extra makes those calls throw.
        groupId = getIntent().getStringExtra("groupId");
        bureauId = getIntent().getStringExtra("bureauId");
        mTribeService = GroupApplication.getInstance().getIMKit().getTribeService();

        rl_switch_block_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);
        clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
        confirm_checkbox = (CheckBox) findViewById(R.id.confirm_checkbox);
        userGridview = ((ExpandGridView) findViewById(R.id.gridview));
        loadingPB = (ProgressBar) findViewById(R.id.progressBar);
        groupName = (TextView) findViewById(R.id.group_name);
        rl_switch_block_groupmsg.setOnClickListener(this);

        // Asks the server for the tribe; on success the first callback argument becomes mTribe and
        // the checkbox is set from it. Errors are ignored, which leaves the checkbox at its layout
        // default.
        mTribeService.getTribeFromServer(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                mTribe = (YWTribe) objects[0];
                initMsgRecFlags();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i) {

            }
        }, Long.valueOf(groupId));


        // Kept in a field so onDestroy can cancel it. Running it on the thread pool executor means
        // it does not queue behind other AsyncTasks on the serial executor.
        mGetGroupUsersTask = new GetGroupUsersTask();
        // Starting multithread-task
        mGetGroupUsersTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        userGridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch down while the adapter is in delete mode only leaves that mode and
                // consumes the event. Every other touch returns false, so the grid handles it
                // normally.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (adapter != null && adapter.isInDeleteMode) {
                            adapter.isInDeleteMode = false;
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        clearAllHistory.setOnClickListener(this);

    }

    /**
     * Falls back to the locally cached tribe when the server fetch has not filled mTribe; if both
     * are null the checkbox is left as it is.
     */
    private void initMsgRecFlags() {
        if (mTribe == null) {
            mTribe = mTribeService.getTribe(Long.valueOf(groupId));
        }
        if (mTribe != null) {
            mMsgRecFlag = mTribe.getMsgRecType();
            setMsgRecTypeLabel(mMsgRecFlag);
        }

    }

    private void setMsgRecTypeLabel(int msgRecType) {
        // Only type 0 checks the box; 2 and every other value uncheck it.
        switch (msgRecType) {
            case 0:
                confirm_checkbox.setChecked(true);
                break;
            case 2:
                confirm_checkbox.setChecked(false);
                break;
            default:
                confirm_checkbox.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Creates the progress dialog on first use so that clearGroupHistory, which returns early
        // on null, finds one. Its default text is replaced below in the clear case.
        if (resultCode == RESULT_OK) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("正在添加...");
                progressDialog.setCanceledOnTouchOutside(false);
            }
            switch (requestCode) {
                case REQUEST_CODE_CLEAR_ALL_HISTORY:
                    // 清空所有群消息
                    progressDialog.setMessage("正在清空群消息...");
                    progressDialog.show();
                    clearGroupHistory();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 清空群聊天记录
     */
    public void clearGroupHistory() {
        // A null progressDialog makes the method return without deleting anything. Both callers
        // create and show the dialog first, and it is dismissed here before the deletion starts.
        if (progressDialog != null) {
            progressDialog.dismiss();
        } else {
            return;
        }
        // Deletes all messages of the tribe conversation for this group id through the IM kit's
        // message loader. The success toast follows the call without checking any result.
        GroupApplication.getInstance().getIMKit().getConversationService()
                .getTribeConversation(Long.valueOf(groupId)).getMessageLoader().deleteAllMessage();
        Toast.makeText(this, "清除聊天记录成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.clear_all_history:
                // 清空聊天记录
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailsActivity.this);
                builder.setMessage("确定清空此群的聊天记录吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh dialog is created on every confirm, so clearGroupHistory always
                        // sees a non-null progressDialog.
                        progressDialog = new ProgressDialog(GroupDetailsActivity.this);
                        progressDialog.setMessage("正在清空群消息...");
                        progressDialog.show();
                        clearGroupHistory();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.rl_switch_block_groupmsg:
                // The row flips the checkbox first and then sends the matching type: unchecking
                // sends 2 and checking sends 0. setMsgRecType flips the box back when no tribe is
                // available.
                if (confirm_checkbox.isChecked()) {
                    confirm_checkbox.setChecked(false);
                    setMsgRecType(2);
                } else {
                    confirm_checkbox.setChecked(true);
                    setMsgRecType(0);
                }
                break;
            default:
                break;
        }
    }

    public void back(View view) {
        // Both exits report RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task makes AsyncTask skip onPostExecute, so showGroupUsers does not touch
        // the views of a destroyed activity.
        if (mGetGroupUsersTask != null) {
            mGetGroupUsersTask.cancel(true);
        }
        super.onDestroy();
        instance = null;
    }

    /**
     * 获取群组用户列表任务
     *
     */
    class GetGroupUsersTask extends AsyncTask<String, Exception, Result> {
        /**
         * Runs on a background thread; its Result is handed to onPostExecute on the UI thread,
         * where showGroupUsers fills the grid.
         */
        @Override
        protected Result doInBackground(String... params) {
            return fetchGroupUsers(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            showGroupUsers(result);
        }

        protected Result fetchGroupUsers(String... optParam) {
            // 从云端获取最新的群组信息
            Result result = null;
            // Any failure is logged and passed to publishProgress, and null is returned, so
            // showGroupUsers only hides the loading bar.
            try {
                result = ApiClient.getBureauCharUserList(getApp(), bureauId);

            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(e);
            }
            return result;
        }

        protected void showGroupUsers(Result result) {
            loadingPB.setVisibility(View.GONE);
            try {
                // result.entity must be a JSONObject with a users array and, optionally, a bureaus
                // array whose first entry holds the name. A cast or JSON error jumps to the catch
                // and leaves the grid without an adapter.
                if (result != null) {
                    UserInfo.UserList users = UserInfo.parse(((JSONObject) result.entity)
                            .getJSONArray("users"));
                    String groupNameStr = null;
                    JSONObject json = (JSONObject) result.entity;
                    if(json.has("bureaus")){
                        JSONObject bureau = (JSONObject) json.getJSONArray("bureaus").get(0);
                        if(bureau.has("name")){
                            groupNameStr = bureau.getString("name");
                            // Groups of more than 30 members show only the name; otherwise the
                            // count is appended, so 12 users gives name(12人).
                            if (users.size()>30){
                                groupName.setText(groupNameStr);
                            } else {
                                groupName.setText(groupNameStr+"("+users.size()+"人"+")");
                            }
                        }
                    }
                    adapter = new GridAdapter(
                            GroupDetailsActivity.this, R.layout.grid,
                            users);
                    userGridview.setAdapter(adapter);
                }
            } catch (Exception e) {
                // On a parse failure, any open progress dialog is dismissed and the stack trace is
                // printed.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        }

    }

    /**
     * 群组成员gridadapter
     *
     */
    private class GridAdapter extends ArrayAdapter<UserInfo> {

        /**
         * Layout resource inflated for each grid cell.
         */
        private int res;
        /**
         * Starts false; the grid's touch listener resets it to false on a touch down.
         */
        public boolean isInDeleteMode;

        public GridAdapter(Context context, int textViewResourceId,
                           List<UserInfo> objects) {
            super(context, textViewResourceId, objects);
            res = textViewResourceId;
            isInDeleteMode = false;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {


            // Reuses a recycled cell when the grid supplies one and otherwise inflates res without
            // a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        res, null);
            }

            final UserInfo item = getItem(position);
            convertView.setVisibility(View.VISIBLE);
            ImageView avatar = (ImageView) convertView
                    .findViewById(R.id.ivUser);
            TextView nick = (TextView) convertView
                    .findViewById(R.id.tvUserName);

            // The nickname is item.getName(), falling back to a fixed label when it is null or
            // empty; AvatarUtil sets the avatar from the whole item.
            if (item != null) {
                final String userId = item.getName();
                item.getGender();
                item.getPortrait().getUrl();
                if (userId != null
                        && !userId.equals("")) {
                    nick.setText(userId);
                } else {
                    nick.setText("眯宝贝用户");
                }

                AvatarUtil.setUserAvatar(item, avatar);
            }

            // The item is stored as the cell's tag; the click listener set here has an empty body.
            convertView.setTag(item);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });


            return convertView;
        }


    }

    /**
     * Resolves mTribe from the local cache if needed. Without a tribe it reverts the checkbox flip
     * made in onClick and returns. Type 0 calls blockTribe and type 2 calls unblockTribe; any
     * other value sends nothing.
     */
    private void setMsgRecType(int msgRecType) {
        if (mTribe == null) {
            mTribe = mTribeService.getTribe(Long.valueOf(groupId));
        }
        if (mTribe == null) {
            confirm_checkbox.setChecked(!confirm_checkbox.isChecked());
            return;
        }
        switch (msgRecType) {
            case 0:
                mTribeService.blockTribe(mTribe, new TribeMsgRecSetCallback());

                break;
            case 2:
                mTribeService.unblockTribe(mTribe, new TribeMsgRecSetCallback());
                break;
        }

    }


    /**
     * Logs the outcome of a block or unblock request; on error only the code is logged and the
     * checkbox is not changed.
     */
    class TribeMsgRecSetCallback implements IWxCallback {
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        public TribeMsgRecSetCallback() {
        }

        @Override
        public void onError(int i, String s) {
            Log.e(TAG, "onError: " + i);
        }

        @Override
        public void onProgress(int i) {

        }

        @Override
        public void onSuccess(Object... objects) {
            // Reads mTribe's at flag and receive type after success to build the log line.
            final String sucMsg = "设置成功:" + " atFlag:" + mTribe.getAtFlag() + " flag:" + mTribe.getMsgRecType();
            Log.e(TAG, "onSuccess: " + sucMsg);

        }
    }
}
