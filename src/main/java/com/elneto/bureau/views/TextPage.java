package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Read-only text whose content can be selected and copied: an EditText that takes no typing and
 * hides its cursor until a caller shows it.
 */
public class TextPage extends EditText {

    public TextPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextIsSelectable(true);
        setCursorVisible(false);
        if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            setBackgroundDrawable(null);
        }
    }

    @Override
    protected boolean getDefaultEditable() {
        return false;
    }
}
