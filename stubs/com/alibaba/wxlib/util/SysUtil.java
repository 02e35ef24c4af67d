// Stand-in for the IM SDK (wxlib): the application holder and the process check.
package com.alibaba.wxlib.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

public class SysUtil {

    private static Application sApplication;

    public static void setApplication(Application application) {
        sApplication = application;
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * True when running in the IM service's own process (name ending in ":TcmsService").
     * This stand-in starts no such process, so the app's processes all answer false.
     */
    public static boolean isTCMSServiceProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName != null && process.processName.endsWith(":TcmsService");
                }
            }
        }
        return false;
    }
}
