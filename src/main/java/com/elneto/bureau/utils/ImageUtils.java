package com.elneto.bureau.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Makes the smaller JPEG copies of pictures that are uploaded.
 */
public class ImageUtils {

    /** The longest side of a scaled copy, in pixels. */
    private static final int MAX_SIDE = 1280;

    private static final int JPEG_QUALITY = 80;

    /**
     * Writes a copy of the picture at path, at most MAX_SIDE pixels on its longest side, as JPEG
     * in the app's files folder, and returns the copy's path; null when the picture can't be read
     * or written.
     */
    public static String getScaledImage(Context context, String path) {
        BitmapFactory.Options opts = ImageUtil.bounds(path);
        int longest = Math.max(opts.outWidth, opts.outHeight);
        if (longest <= 0) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (longest / (opts.inSampleSize * 2) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIDE / side,
                    bitmap.getHeight() * MAX_SIDE / side, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        File out = new File(dir, "scaled_" + ImageUtil.getTempFileName() + ".jpg");
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
                out.delete();
                return null;
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            out.delete();
            return null;
        } finally {
            bitmap.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * As getScaledImage, as a File; the original file when no copy could be made.
     */
    public static File getScaleImage(Context context, String path) {
        String scaled = getScaledImage(context, path);
        return new File(scaled != null ? scaled : path);
    }
}
