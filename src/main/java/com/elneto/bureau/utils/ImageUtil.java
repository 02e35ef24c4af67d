package com.elneto.bureau.utils;

import android.graphics.BitmapFactory;

import java.util.UUID;

/**
 * Image facts for the upload queue. The scaling itself is in ImageUtils.
 */
public class ImageUtil {

    /**
     * A new unique id, 32 hex digits.
     */
    public static String getTempFileName() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The pixel width of the image file, 0 when it can't be read.
     */
    public static int getImageWidth(String path) {
        return Math.max(0, bounds(path).outWidth);
    }

    /**
     * The pixel height of the image file, 0 when it can't be read.
     */
    public static int getImageHigh(String path) {
        return Math.max(0, bounds(path).outHeight);
    }

    static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, opts);
        }
        return opts;
    }
}
