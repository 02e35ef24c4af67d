/*
 * Reacts to connectivity broadcasts by checking whether mobile or Wi-Fi is connected and
 * forwarding the result to an activity listener and a fragment listener, held only through weak
 * references. Nothing happens until setFragmentNetChangeListener has been called at least once. On
 * disconnect, it reads the current user's upload batches from UploadBatchDao and posts a
 * notification that opens TransmissionActivity if any batch has state 1. On reconnect, when the
 * fragment listener has been collected, the receiver updates batch states itself and may resume
 * uploads through SyncManager.
 */
package com.elneto.bureau.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RemoteViews;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.TransmissionActivity;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.db.UploadBatchDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听网络改变的广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver{

    /**
     * Weak references keep this receiver from holding the listening activity or fragment in
     * memory, so each use must check get() for null.
     */
    private WeakReference<OnNetChangeListener> fragmentListenerRef;
    private WeakReference<OnNetChangeListener> activityListenerRef;
    private UploadBatchDao uploadBatchDao;
    private NotificationManager notificationManager;

    /**
     * 重写onReceive方法
     * @param context 上下文
     * @param intent 意图
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both helpers are rebuilt on every broadcast instead of being kept across calls.
        uploadBatchDao = new UploadBatchDao(context);
        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 检查网络连接，需要声明网络权限
        NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A fragment reference that exists but whose target was collected still passes this check
        // and reaches the recovery branch below.
        if (fragmentListenerRef != null) {
            // A missing mobile NetworkInfo counts as disconnected, so on a device without mobile
            // data only Wi-Fi decides the branch.
            if ((mobile == null || !mobile.isConnected()) && !wifi.isConnected()) {
                List<UploadBatch> uploadBatchs = new ArrayList<>();
                GroupApplication app = (GroupApplication) context.getApplicationContext();
                uploadBatchs.addAll(uploadBatchDao.getUpLoadBatchs(app.getCurrentUser().getUserId()));
                boolean isok = false;
                // The loop stops at the first batch with state 1; one such batch is enough to post
                // the notification.
                for (int j = 0; j < uploadBatchs.size(); j++) {
                    if (uploadBatchs.get(j).getUpLoadState() == 1) {
                        isok = true;
                        break;
                    }
                }
                if(isok)
                {
                    Notification notification= new Notification();
                    notification.icon=R.drawable.icon_logo;
                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification);

                    rv.setImageViewResource(R.id.imageView, R.drawable.icon_logo);

                    notification.contentView=rv;
                    notification.tickerText="上传遇到问题";
                    notification.defaults=Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
                    Intent notificationIntent =new Intent();
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.setClass(context, TransmissionActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Tapping the notification opens TransmissionActivity in a new task, with
                    // CLEAR_TOP removing any activities stacked above an existing instance.
                    notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    notification.number = 1;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // Notification id 0 is fixed, so each new post replaces the earlier one
                    // instead of stacking.
                    notificationManager.notify(0, notification);
                }
                // Both listeners get the disconnect callback, activity first, each only if its
                // target is still alive.
                if(activityListenerRef != null && activityListenerRef.get()!=null) {
                    activityListenerRef.get().disconnectNet();
                }
                if(fragmentListenerRef != null && fragmentListenerRef.get()!=null) {
                    fragmentListenerRef.get().disconnectNet();
                }
            } else {
                if(activityListenerRef != null && activityListenerRef.get()!=null) {
                    activityListenerRef.get().connectNet();
                }
                if (fragmentListenerRef != null && fragmentListenerRef.get()!=null) {
                    fragmentListenerRef.get().connectNet();
                }
                else
                {
                    Log.e("fragmentListener为空","fragmentChangeListener为空");
                    GroupApplication app = (GroupApplication) context.getApplicationContext();
                    // This local DAO, built from the application context, hides the field of the
                    // same name.
                    UploadBatchDao uploadBatchDao=new UploadBatchDao(app);
                    SyncManager syncManager = SyncManager.getInstance();
                    ArrayList<UploadBatch> list = uploadBatchDao.getUpLoadBatchs(app.getCurrentUser().getUserId());
                    // With Wi-Fi upload enabled and network type 1, batches in state 2 are moved
                    // to state 1 and every batch is passed to recoverUpLoad. For example, batches
                    // in states [2, 0] become [1, 0] and both are resumed.
                    if(app.getWifiUpload(app.getUid()) && app.getNetworkType() == 1) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getUpLoadState() == 2) {
                                uploadBatchDao.changeBatchState(list.get(i).getId(), 1);
                            }
                            syncManager.recoverUpLoad(list.get(i));
                        }
                    }else{
                        // Otherwise no upload is resumed, and every batch not already in state 2
                        // is set to 2. For example, states [2, 0] become [2, 2].
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getUpLoadState() == 2) {
                                continue;
                            }else{
                                uploadBatchDao.changeBatchState(list.get(i).getId(), 2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置某个fragment的网络状态改变监听器
     * @param listener fragment的监听器
     */
    public void setFragmentNetChangeListener(OnNetChangeListener listener){
        // Each call replaces the previous fragment listener, so only one fragment is notified at a
        // time.
        fragmentListenerRef = new WeakReference<>(listener);
    }

    /**
     * 设置某个activity的网络状态改变监听器
     * @param listener activity的监听器
     */
    public void setActivityNetChangeListener(OnNetChangeListener listener){
        activityListenerRef = new WeakReference<>(listener);
    }

    /**
     * connectNet is called when mobile or Wi-Fi is connected, and disconnectNet when neither is.
     */
    public interface OnNetChangeListener{
        void connectNet();
        void disconnectNet();
    }

}
