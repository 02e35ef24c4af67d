package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that shows all its rows inside a scrolling parent (see GridViewEx).
 */
public class GridViewInScroll extends GridViewEx {

    public GridViewInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
