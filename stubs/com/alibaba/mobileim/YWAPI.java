// Stand-in for the IM SDK: entry point; one kit per user id, all data in this process (conversation.IMStore).
package com.alibaba.mobileim;

import android.app.Application;

import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.Map;

public class YWAPI {

    private static String sAppKey;
    private static final Map<String, YWIMKit> sKits = new HashMap<>();

    public static void init(Application application, String appKey) {
        SysUtil.setApplication(application);
        sAppKey = appKey;
    }

    /** The app key given to init: this stand-in serves that one app, so every user id is in it. */
    public static String getAppKey() {
        return sAppKey;
    }

    /**
     * The same kit for the same user id and app key, so its listeners and settings stay. Kits of
     * one user under two app keys are two clients: a login on one ends the other's session.
     */
    public static synchronized YWIMKit getIMKitInstance(String userId, String appKey) {
        if (SysUtil.getApplication() == null) {
            throw new IllegalStateException("YWAPI.init was not called");
        }
        String key = appKey + AccountInfoTools.PREFIX_END + userId;
        YWIMKit kit = sKits.get(key);
        if (kit == null) {
            kit = new YWIMKit(userId);
            sKits.put(key, kit);
        }
        return kit;
    }
}
