package com.elneto.bureau.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * Copies the file src to dst, making dst's folder when needed.
     */
    public static void copyFile(String src, String dst) throws IOException {
        File out = new File(dst);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The bytes of all files under dir; 0 for null or a missing folder.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getDirSize(f);
            }
        }
        return size;
    }

    /**
     * A readable size, e.g. "0B", "512B", "3.50KB", "4.77MB", "1.20GB".
     */
    public static String formatFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024L * 1024) {
            return df.format(bytes / 1024d) + "KB";
        } else if (bytes < 1024L * 1024 * 1024) {
            return df.format(bytes / (1024d * 1024)) + "MB";
        }
        return df.format(bytes / (1024d * 1024 * 1024)) + "GB";
    }

    /**
     * Deletes everything inside dir; dir itself stays.
     */
    public static void deleteAllFiles(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteAllFiles(f);
            }
            f.delete();
        }
    }

    /**
     * The file name without its folder and extension: "/a/b/photo.jpg" gives "photo".
     */
    public static String getFileNameNoFormat(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The size of the file at path in KB, rounded up; 0 when it doesn't exist.
     */
    public static int getFileSizeK(String path) {
        return path == null ? 0 : (int) ((FileSizeUtil.getFileSize(new File(path)) + 1023) / 1024);
    }
}
