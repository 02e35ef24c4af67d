package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ListView as tall as its rows, but no taller than the height given to setListViewHeight; past
 * that it scrolls.
 */
public class MaxHightListView extends ListViewEx {

    public MaxHightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param height the largest height in pixels */
    public void setListViewHeight(int height) {
        maxHeight = height;
        requestLayout();
    }
}
