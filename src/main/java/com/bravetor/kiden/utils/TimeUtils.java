package com.bravetor.kiden.utils;

import java.util.Locale;

public class TimeUtils {
    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurTime() {
        return Utils.getCurrentTime();
    }

    /** A duration in milliseconds as "mm:ss". */
    public static String long2String(long time) {
        long s = time / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
