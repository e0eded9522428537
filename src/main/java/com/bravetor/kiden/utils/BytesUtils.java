package com.bravetor.kiden.utils;

import java.nio.charset.StandardCharsets;

/**
 * Reads chat socket frames: int32 length, int32 code (both big-endian), UTF-8 body.
 */
public class BytesUtils {
    /** The big-endian int at src[offset..offset+3]. */
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xff) << 24 | (src[offset + 1] & 0xff) << 16
                | (src[offset + 2] & 0xff) << 8 | (src[offset + 3] & 0xff);
    }

    /** src from offset to the end, decoded as UTF-8. */
    public static String BytesToString(byte[] src, int offset) {
        return new String(src, offset, src.length - offset, StandardCharsets.UTF_8);
    }
}
