// Stand-in for the IM SDK: the launcher icon badge (no launcher here: the count is only kept).
package com.alibaba.mobileim.fundamental.widget.shortcutbadger;

import android.content.Context;

public class ShortcutBadger {

    private static int sCount;

    public static boolean applyCount(Context context, int count) {
        sCount = Math.max(0, count);
        return true;
    }

    public static boolean removeCount(Context context) {
        return applyCount(context, 0);
    }
}
