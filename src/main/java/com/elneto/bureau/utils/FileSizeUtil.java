package com.elneto.bureau.utils;

import java.io.File;

public class FileSizeUtil {

    /**
     * The size of a file in bytes; 0 when it doesn't exist.
     */
    public static long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0;
    }
}
