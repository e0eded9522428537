/*
 * Provides MD5 helpers that turn a file's contents or a string's UTF-8 bytes into a hex digest.
 * md5File streams the file through MessageDigest and formats the digest with toHexString in upper
 * case. md5Str formats its own digest in lower case, so the same bytes give upper-case text from
 * one and lower-case text from the other.
 */
package com.bravetor.kiden.dynamic;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Writes the high nibble first, so byte 0x3A gives "3" then "A". Masking before the
            // shift keeps negative bytes within the range 0 to 15.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS [b[i]& 0x0f]);
        }
        return sb.toString();
    }

    public static String md5File(String filePath){
        InputStream is;
        byte[] buffer = new byte[1024];
        try {
            is = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int len;
            // The loop stops when read returns 0 or -1. Any exception, including a missing file,
            // makes the method return null.
            while ( (len=is.read(buffer))>0 ){
                digest.update(buffer, 0,len);
            }
            is.close();
            return toHexString(digest.digest());
        } catch (Exception e) {
            Log.e("exception", "MD5Utils.md5File" + e.toString());
            return null;
        }

    }

    public static String md5Str(String imgPath){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(imgPath.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte anArray : array) {
                int b = anArray & 0xff;
                // Pads values below 0x10, so byte 0x0a gives "0a" and the 16-byte digest always
                // yields 32 characters.
                if (b < 0x10) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("exception", "MD5Utils.md5Str" + e.toString());
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("exception", "MD5Utils.md5Str" + e.toString());
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * 未实现，始终返回 null
     */
    public static String decode(String str)
    {
        return null;
    }
}
