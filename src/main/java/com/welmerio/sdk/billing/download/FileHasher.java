/*
 * Computes a file's MD5 digest by streaming it through MessageDigest in 8 KB chunks, then
 * formatting the 16 digest bytes as 32 hex digits.
 */
package com.welmerio.sdk.billing.download;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {

    /**
     * Returns the file's MD5 in lower-case hex, or null when it cannot be read.
     */
    public static String computeMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x on a Byte prints its unsigned value, so -1 gives "ff" and 10 gives "0a",
                // and each byte is always two digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
