// Stand-in for the IM SDK: a user's new-message notification, shaped by the bound IMNotification advice.
package com.alibaba.mobileim.kit.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.alibaba.mobileim.UserContext;
import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;
import com.alibaba.mobileim.aop.custom.IMNotification;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.chat.ChattingActivity;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.Map;

public class IMPushNotificationHandler {

    private static final String CHANNEL_ID = "im_messages";
    private static final int NOTIFICATION_ID = 1;
    private static final Map<String, IMPushNotificationHandler> sHandlers = new HashMap<>();

    private final String mUserId;

    private IMPushNotificationHandler(String userId) {
        mUserId = userId;
    }

    public static synchronized IMPushNotificationHandler getInstance(UserContext userContext) {
        IMPushNotificationHandler handler = sHandlers.get(userContext.getShortUserId());
        if (handler == null) {
            handler = new IMPushNotificationHandler(userContext.getShortUserId());
            sHandlers.put(userContext.getShortUserId(), handler);
        }
        return handler;
    }

    /** Shows (or replaces) the user's notification for message; opens its conversation when tapped. */
    public void showNotification(YWConversation conversation, YWMessage message, int totalUnread) {
        IMNotification advice = AdviceBinder.newAdvice(PointCutEnum.NOTIFICATION_POINTCUT, IMNotification.class);
        if (advice == null) {
            advice = new IMNotification(PointCutEnum.NOTIFICATION_POINTCUT);
        }
        if (advice.needQuiet(conversation, message)) {
            return;
        }
        Context context = SysUtil.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, advice.getAppName(),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        CharSequence tips = advice.getNotificationTips(conversation, message, totalUnread, null);
        int icon = advice.getNotificationIconResID();
        int defaults = 0;
        if (advice.needSound(conversation, message)) {
            int sound = advice.getNotificationSoundResId();
            if (sound != 0) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
        }
        if (advice.needVibrator(conversation, message)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        PendingIntent open = PendingIntent.getActivity(context, 0,
                ChattingActivity.newIntent(context, conversation),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(advice.getAppName())
                .setContentText(tips != null ? tips : message.getAuthorUserId() + ": " + message.getContent())
                .setNumber(totalUnread)
                .setDefaults(defaults)
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(mUserId, NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification() {
        NotificationManager manager = (NotificationManager) SysUtil.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(mUserId, NOTIFICATION_ID);
    }
}
