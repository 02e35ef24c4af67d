package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The bar of the girls' count and rate (see NumberProgressView).
 */
public class NumberGirlProgressView extends NumberProgressView {

    public NumberGirlProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, Color.parseColor("#F576A4"));
    }
}
