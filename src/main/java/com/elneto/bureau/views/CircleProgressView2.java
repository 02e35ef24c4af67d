package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The larger ring of a teacher's month: a CircleProgressView with a wider, green ring.
 */
public class CircleProgressView2 extends CircleProgressView {

    public CircleProgressView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressColor = Color.parseColor("#4CC27E");
        ringWidthDp = 8;
    }
}
