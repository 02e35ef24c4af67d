package com.elneto.bureau.utils;

import android.os.SystemClock;

public class ClickUtils {

    private static long lastClickTime;

    /**
     * True when the previous call came less than intervalMs ago. Every call counts as a click.
     */
    public static synchronized boolean isFastDoubleClick(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < intervalMs;
        lastClickTime = now;
        return fast;
    }
}
