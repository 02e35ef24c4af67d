package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures all its rows (up to maxHeight), for use inside a scrolling parent.
 */
public class ListViewEx extends ListView {

    /** The most height the list measures to, in pixels. */
    protected int maxHeight = Integer.MAX_VALUE >> 2;

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
