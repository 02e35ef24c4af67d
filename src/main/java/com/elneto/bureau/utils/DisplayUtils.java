package com.elneto.bureau.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * dp to whole pixels on this screen.
     */
    public static int Dp2Px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
