/*
 * A span that keeps link styling but turns off the underline when the text is drawn.
 */
package com.elneto.bureau.bean;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * 类描述：链接[超链接没有下划线]
 */

public class NoUnderLineSpan extends UnderlineSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
