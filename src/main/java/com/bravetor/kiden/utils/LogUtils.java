/*
 * Small debugging helpers: they write messages to Logcat at error level, show short toasts, and
 * append time-stamped lines to the app-private file mylog.txt.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class LogUtils {
    public static void show(String tag, String className, String msg) {
        // The tag is built as "me" + tag + "-" + className; for example "A" and "B" give "meA-B".
        // Everything is logged at error level.
        Log.e("me" + tag + "-" + className, msg);
    }

    public static void show(String msg) {
        Log.e("message:", msg);
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call opens the file in append mode and adds one line, made of the time stamp, a tab and
     * the text; any failure is only logged, so callers never see an exception.
     */
    public static void save(Context context, String str) {
        BufferedWriter dataOut = null;
        FileOutputStream out;
        try {
            out = context.openFileOutput("mylog.txt", Context.MODE_PRIVATE
                    | Context.MODE_APPEND);
            dataOut = new BufferedWriter(new OutputStreamWriter(out));
            dataOut.write(getDate() + "\t" + str);
            dataOut.newLine();
        } catch (Exception e) {
            Log.e("exception", "LogUtils.save" + e.toString());
        } finally {
            // Closing the writer flushes the buffered line into the file and closes the stream
            // beneath it.
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (Exception e) {
                    Log.e("exception", "LogUtils.save" + e.toString());
                }
            }

        }
    }

    /**
     * Calendar months count from 0, hence the plus one; fields are not zero-padded, so month index
     * 2, hour 9 and minute 7 come out as "3" and "9:7".
     */
    private static String getDate() {
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH);
        int day = ca.get(Calendar.DATE);
        int minute = ca.get(Calendar.MINUTE);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int second = ca.get(Calendar.SECOND);
        return "" + year + "-" + (month + 1) + "-" + day + " " + hour + ":" + minute + ":" + second;
    }
}
