/*
 * Hosts a three-tab screen (HOME, ATTENDANCE, ME), each tab running its own activity, with a
 * radio-button bar that selects the current tab. At creation it loads the current user's upload
 * batches and either hands every batch to SyncManager for recovery or moves every batch into state
 * 2, depending on the per-user upload setting and the network type. The back key needs two presses
 * within 2000 ms to close every activity; the static FINISH flag and a Timer carry that state
 * between presses, and onPause clears it. A "conflict" boolean extra, at launch or in a later
 * intent, opens a non-cancellable dialog whose OK button logs the user out.
 */
package com.elneto.bureau;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.elneto.bureau.activity.AttendanceActivity;
import com.elneto.bureau.activity.HomeActivity;
import com.elneto.bureau.activity.MeActivity;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.db.UploadBatchDao;
import com.elneto.bureau.utils.ActivityCollector;
import com.elneto.bureau.views.FlowRadioGroup;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends TabActivity {
    /**
     * When set, onNewIntent switches to the tab tagged "REVOKE_APPLY" and clears it again.
     */
    public static boolean ISJOIN = false;
    /**
     * True from the first back press until the 2000 ms timer, onPause or the second press ends it;
     * volatile because the Timer thread resets it.
     */
    private static volatile boolean FINISH = false;
    /**
     * Static so that onPause can cancel the timer started by the most recent first back press.
     */
    private static Timer backTimer;
    private TabHost mHost;

    private RadioButton tab_item_home, tab_item_attendance, tab_item_me;
    private FlowRadioGroup tabItems;
    /**
     * While this popup is showing, back presses are consumed without starting or finishing the
     * exit sequence.
     */
    private PopupWindow minePop;

    /**
     * Set only after the conflict dialog has been created and shown.
     */
    public boolean isConflict = false;
    private AlertDialog.Builder conflictBuilder;
    /**
     * Set at the start of showConflictDialog, so onCreate and onNewIntent do not open a second
     * conflict dialog.
     */
    private boolean isConflictDialogShow;
    // 点击二次退出
    Toast backToast;
    GroupApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application class is GroupApplication.
        mApp = (GroupApplication) getApplicationContext();
        setContentView(R.layout.activity_main);

        tabItems = (FlowRadioGroup) findViewById(R.id.tab_items);
        tab_item_home = (RadioButton) findViewById(R.id.tab_item_home);
        tab_item_attendance = (RadioButton) findViewById(R.id.tab_item_attendance);
        tab_item_me = (RadioButton) findViewById(R.id.tab_item_me);

        // The views must be found first because initResourceRefs checks the home button; the
        // listener is attached afterwards, so that initial check fires no callback, and HOME is
        // shown because it is the first tab added.
        initResourceRefs();
        initSettings();

        UploadBatchDao uploadBatchDao = new UploadBatchDao(mApp);
        SyncManager syncManager = SyncManager.getInstance();
        // Batches are filtered by the current user's id, so getCurrentUser() must return a user
        // before this screen opens.
        ArrayList<UploadBatch> uploadBatches = uploadBatchDao.getUpLoadBatchs(mApp.getCurrentUser().getUserId());

        // Recovery runs only when the upload setting for this uid is on and getNetworkType()
        // returns 1; batches in state 2 are rewritten to state 1 in the DAO before each one is
        // passed to recoverUpLoad.
        if (mApp.getWifiUpload(mApp.getUid()) && mApp.getNetworkType() == 1) {
            for (int i = 0; i < uploadBatches.size(); i++) {
                if (uploadBatches.get(i).getUpLoadState() == 2) {
                    uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(), 1);
                }
                syncManager.recoverUpLoad(uploadBatches.get(i));

            }
        } else {
            // Otherwise nothing is recovered, and every batch not yet in state 2 is set to 2; for
            // example, states [0, 1, 2] all end up as 2.
            for (int i = 0; i < uploadBatches.size(); i++) {
                if (uploadBatches.get(i).getUpLoadState() != 2) {
                    uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(), 2);
                }
            }
        }
        // The dialog can be requested by the launching intent as well as by later intents in
        // onNewIntent.
        if (getIntent().getBooleanExtra("conflict", false) && !isConflictDialogShow) {
            showConflictDialog();
        }
    }

    /**
     * Each tab's tag is also its indicator text, and initSettings and onNewIntent select tabs by
     * these exact tags.
     */
    private void initResourceRefs() {
        mHost = getTabHost();
        tab_item_home.setChecked(true);
        mHost.addTab(mHost.newTabSpec("HOME").setIndicator("HOME").setContent(new Intent(this, HomeActivity.class)));
        mHost.addTab(mHost.newTabSpec("ATTENDANCE").setIndicator("ATTENDANCE").setContent(new Intent(this, AttendanceActivity.class)));
        mHost.addTab(mHost.newTabSpec("ME").setIndicator("ME").setContent(new Intent(this, MeActivity.class)));
    }

    /**
     * Maps each radio button id to its tab tag; any other checked id leaves the current tab
     * unchanged.
     */
    private void initSettings() {
        tabItems.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.tab_item_home:
                        mHost.setCurrentTabByTag("HOME");
                        break;
                    case R.id.tab_item_attendance:
                        mHost.setCurrentTabByTag("ATTENDANCE");
                        break;
                    case R.id.tab_item_me:
                        mHost.setCurrentTabByTag("ME");
                        break;
                }
            }
        });

    }

    /**
     * Back key-down is always consumed (returns true) without calling super. For example, a press
     * at 0 s shows the toast and sets FINISH, a press at 1.5 s calls ActivityCollector.finishAll,
     * and a press at 2.5 s comes after the timer has cleared FINISH, so it shows the toast again.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 捕获返回键按下的事件
        boolean flag = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (minePop == null || !minePop.isShowing()) { // 未显示我的中心的情况下
                if (!FINISH) {
                    backToast = Toast.makeText(Main.this, "再按一次退出程序", Toast.LENGTH_SHORT);
                    backToast.show();
                    FINISH = true;
                    // 如果两次按键时间间隔大于2秒，则不退出
                    backTimer = new Timer();
                    backTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FINISH = false;// 改变FINISH的值
                        }
                    }, 2000);
                } else {
                    ActivityCollector.finishAll();
                }
            }
        } else {
            // Other keys, and the back key's release, go through normal dispatch.
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    @Override
    protected void onPause() {
        // Cancels a pending first press so that a back press after the screen returns starts the
        // two-press count over.
        if (FINISH) {
            backToast.cancel();
            backTimer.cancel();
            FINISH = false;
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any exception while reading the intent is printed and the rest of the checks are
        // skipped.
        try {
            if (intent != null && intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
                showConflictDialog();
            }
            // A "grow" value of "1", a "click" value of "click" or a true "revoke" flag each
            // return to HOME; checking the radio button keeps the bar in step with the tab.
            if (intent != null && "1".equals(intent.getStringExtra("grow"))) {
                mHost.setCurrentTabByTag("HOME");
                tab_item_home.setChecked(true);
            }
            if (intent != null && "click".equals(intent.getStringExtra("click"))) {
                mHost.setCurrentTabByTag("HOME");
                tab_item_home.setChecked(true);
            }
            if (intent.getBooleanExtra("revoke", false)) {
                mHost.setCurrentTabByTag("HOME");
                tab_item_home.setChecked(true);
            }
            if (ISJOIN) {
                mHost.setCurrentTabByTag("REVOKE_APPLY");
                ISJOIN = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showConflictDialog() {
        isConflictDialogShow = true;
        // The shown flag is set even when the activity is finishing, so a finishing screen never
        // retries the dialog.
        if (!Main.this.isFinishing()) {
            try {
                if (conflictBuilder == null)
                    conflictBuilder = new AlertDialog.Builder(Main.this);
                conflictBuilder.setMessage("下线通知");
                conflictBuilder.setMessage(R.string.connect_conflict);
                // Because the dialog is not cancellable, this button is the only way to close it,
                // and closing it always logs out.
                conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        conflictBuilder = null;
                        GroupApplication.getInstance().logout();
                    }
                });
                conflictBuilder.setCancelable(false);
                conflictBuilder.create().show();
                isConflict = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
