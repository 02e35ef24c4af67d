package com.elneto.bureau.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in text. The emoji with drawable ee_N (N from 1 to 35) is written in text as the code
 * "[ee_N]"; shown text gets the picture over each code.
 */
public class SmileUtils {

    private static final int COUNT = 35;
    private static final Pattern CODE = Pattern.compile("\\[(ee_(\\d+))\\]");
    /** The shown size of an emoji, in dp. */
    private static final int SIZE_DP = 20;

    /**
     * The text with every emoji code shown as its picture; spans already on the text stay.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        Matcher m = CODE.matcher(sb);
        while (m.find()) {
            if (containsKey(m.group())) {
                sb.setSpan(imageSpan(context, m.group(1)), m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /**
     * The same as getSmiledText, for the detail pages.
     */
    public static Spannable getSmiledText2(Context context, CharSequence text) {
        return getSmiledText(context, text);
    }

    /**
     * The code of the emoji whose drawable is resName ("ee_3" gives "[ee_3]"), shown as its
     * picture.
     */
    public static Spannable getSpannable(Context context, String resName) {
        SpannableString s = new SpannableString("[" + resName + "]");
        s.setSpan(imageSpan(context, resName), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * True when code is a whole emoji code, e.g. "[ee_3]".
     */
    public static boolean containsKey(String code) {
        Matcher m = CODE.matcher(code == null ? "" : code);
        if (!m.matches() || m.group(2).length() > 2) {
            return false;
        }
        int n = Integer.parseInt(m.group(2));
        return n >= 1 && n <= COUNT && m.group(2).equals(String.valueOf(n));
    }

    private static ImageSpan imageSpan(Context context, String resName) {
        int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        Drawable d = context.getResources().getDrawable(id);
        int size = DisplayUtils.Dp2Px(context, SIZE_DP);
        d.setBounds(0, 0, size, size);
        return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
    }
}
