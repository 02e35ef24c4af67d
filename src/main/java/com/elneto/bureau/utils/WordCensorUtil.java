package com.elneto.bureau.utils;

import android.text.Spannable;
import android.text.SpannableString;

import java.util.Arrays;
import java.util.List;

/**
 * Hides sensitive words.
 */
public class WordCensorUtil {

    /**
     * The text with every occurrence of each keyword replaced by as many '*', so the length stays;
     * "" for null text.
     */
    public static Spannable wordCensor(List<String> keywords, String text) {
        if (text == null) {
            return new SpannableString("");
        }
        StringBuilder sb = new StringBuilder(text);
        if (keywords != null) {
            for (String word : keywords) {
                if (word == null || word.isEmpty()) {
                    continue;
                }
                char[] stars = new char[word.length()];
                Arrays.fill(stars, '*');
                for (int i = sb.indexOf(word); i != -1; i = sb.indexOf(word, i + word.length())) {
                    sb.replace(i, i + word.length(), new String(stars));
                }
            }
        }
        return new SpannableString(sb);
    }
}
