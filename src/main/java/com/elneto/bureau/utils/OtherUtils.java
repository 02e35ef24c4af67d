/*
 * Gives callers the dip2px name for DisplayUtils.Dp2Px and passes both arguments to it unchanged.
 */
package com.elneto.bureau.utils;

import android.content.Context;

public class OtherUtils {

    public static int dip2px(Context context, float dp) {
        return DisplayUtils.Dp2Px(context, dp);
    }
}
