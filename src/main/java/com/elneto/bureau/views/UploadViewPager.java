package com.elneto.bureau.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still pages it.
 */
public class UploadViewPager extends ViewPager {

    private boolean scanScroll = true;

    public UploadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param enabled false stops the user from swiping between pages */
    public void setScanScroll(boolean enabled) {
        scanScroll = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scanScroll && super.onTouchEvent(ev);
    }
}
