package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that shows all its rows inside a scrolling parent (see GridViewEx).
 */
public class ExpandGridView extends GridViewEx {

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
