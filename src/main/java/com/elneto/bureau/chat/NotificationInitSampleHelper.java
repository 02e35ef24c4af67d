/*
 * Supplies the IM kit's notification hooks with fixed values (app name, icon, no notification tips
 * and a sound resource id of 0) and with quiet, vibrate and sound switches. The three switches are
 * static, so a setter called on any instance changes what every instance returns from needQuiet,
 * needVibrator and needSound. init turns on the kit's notifications and clears the launcher badge
 * count, and does nothing while the kit is null.
 */
package com.elneto.bureau.chat;

import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.IMNotification;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.fundamental.widget.shortcutbadger.ShortcutBadger;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;

/**
 * 这个类用来设置setNeedSound等NotificationListener的基本控制参数
 */
public class NotificationInitSampleHelper extends IMNotification {

    /**
     * Defaults are not quiet, with vibration and sound on.
     */
    private static boolean mNeedQuiet;
    private static boolean mNeedVibrator = true;
    private static boolean mNeedSound = true;

    public NotificationInitSampleHelper(Pointcut pointcut) {
        super(pointcut);
    }

    public static void init() {
        YWIMKit imKit = GroupApplication.getInstance().getIMKit();
        if (imKit != null) {
            imKit.setEnableNotification(true);//IMKit是否允许通知
            imKit.setShortcutBadger(0);
            ShortcutBadger.removeCount(GroupApplication.getInstance());
        }
    }

    public void setNeedQuiet(boolean needQuiet) {
        // Writes the static field through this, so every instance sees the change.
        this.mNeedQuiet = needQuiet;
    }

    public void setNeedVibrator(boolean needVibrator) {
        this.mNeedVibrator = needVibrator;
    }

    public void setNeedSound(boolean needSound) {
        this.mNeedSound = needSound;
    }

    @Override
    public CharSequence getNotificationTips(
            final YWConversation conversation, final YWMessage message, final int totalCount, IMSmilyCache smilyCache) {
        return null;
    }

    @Override
    public String getAppName() {
        return "幼教通";
    }


    @Override
    public int getNotificationSoundResId() {
        return 0;
    }

    @Override
    public int getNotificationIconResID() {
        return R.drawable.aliwx_notification_bg;
    }

    @Override
    public boolean needVibrator(YWConversation conversation, YWMessage message) {
        return mNeedVibrator;
    }

    @Override
    public boolean needQuiet(YWConversation conversation, YWMessage ywMessage) {
        return mNeedQuiet;
    }

    @Override
    public boolean needSound(YWConversation conversation, YWMessage message) {
        return mNeedSound;
    }

}
