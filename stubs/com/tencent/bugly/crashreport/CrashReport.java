// Stand-in for Tencent Bugly's CrashReport (the real SDK reports crashes to an outside server): it only keeps the values it is given.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private static Context context;
    private static String appId;
    private static boolean debug;
    private static String userId;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.context = context;
        CrashReport.appId = appId;
        CrashReport.debug = isDebug;
    }

    public static void setUserId(String userId) {
        CrashReport.userId = userId;
    }
}
