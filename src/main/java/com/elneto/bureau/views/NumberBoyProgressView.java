package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The bar of the boys' count and rate (see NumberProgressView).
 */
public class NumberBoyProgressView extends NumberProgressView {

    public NumberBoyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, Color.parseColor("#3FB8F3"));
    }
}
