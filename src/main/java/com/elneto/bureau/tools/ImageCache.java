package com.elneto.bureau.tools;

import java.math.BigInteger;
import java.security.MessageDigest;

public class ImageCache {

    /**
     * A file name for a cached download: the MD5 hex of the key, or its hash code where MD5 is
     * not available.
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(key.getBytes("UTF-8"))));
        } catch (Exception e) {
            return String.valueOf(key.hashCode());
        }
    }
}
