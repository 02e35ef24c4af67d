package com.elneto.bureau.utils;

import java.nio.charset.Charset;

/**
 * Pinyin initials of Chinese text, for sorting and the letter side bar.
 */
public class PinYinUtil {

    /**
     * The first character of each initial's block in GB2312 level 1, whose characters are in
     * pinyin order; 座 is the last character of that level.
     */
    private static final String BLOCK_STARTS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝座";
    private static final String INITIALS = "abcdefghjklmnopqrstwxyz";
    private static final Charset GBK = Charset.forName("GBK");
    private static final int[] BOUNDS = new int[BLOCK_STARTS.length()];

    static {
        for (int i = 0; i < BOUNDS.length; i++) {
            BOUNDS[i] = gbCode(BLOCK_STARTS.charAt(i));
        }
    }

    /**
     * Each Chinese character becomes the lower-case initial of its pinyin ("张三" gives "zs");
     * other characters, and Chinese ones outside GB2312 level 1, stay as they are.
     */
    public static String converterToSpell(String chinese) {
        if (chinese == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(chinese.length());
        for (int i = 0; i < chinese.length(); i++) {
            char c = chinese.charAt(i);
            int code = c < 0x80 ? 0 : gbCode(c);
            char initial = c;
            if (code >= BOUNDS[0] && code <= BOUNDS[BOUNDS.length - 1]) {
                int k = BOUNDS.length - 2;
                while (code < BOUNDS[k]) {
                    k--;
                }
                initial = INITIALS.charAt(k);
            }
            sb.append(initial);
        }
        return sb.toString();
    }

    /** The two-byte GBK code of c, or 0 when it has none. */
    private static int gbCode(char c) {
        byte[] b = String.valueOf(c).getBytes(GBK);
        return b.length == 2 ? ((b[0] & 0xff) << 8) | (b[1] & 0xff) : 0;
    }
}
