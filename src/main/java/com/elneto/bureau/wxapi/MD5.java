/*
 * Hashes a file with MD5 by feeding the stream to MessageDigest in 8 KB chunks. Any failure, such
 * as a missing file, prints the stack trace and returns null, and the stream is closed in every
 * case.
 */
package com.elneto.bureau.wxapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {

    /**
     * The lowercase 32-digit hex MD5 of a file's content, or null when it can't be read.
     */
    public static String getFileMD5(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            // BigInteger drops leading zero bytes, and %032x pads the result back to all 32
            // digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
