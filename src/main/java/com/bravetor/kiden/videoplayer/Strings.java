/*
 * Turns a millisecond duration into text, clock style such as 1:05 or 1:02:03, or with units such
 * as 1h02min, 5min or 42s.
 */
package com.bravetor.kiden.videoplayer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Strings {
	public static final String TAG = "VLC/Util/Strings";

	/*************************************************************************
	 * Time formatting
	 *************************************************************************/

	/** Convert time and length to a user-readable string */
	public static String millisToString(long millis) {
		return millisToString(millis, false);
	}

	/**
	 * Works in whole seconds, dropping the remainder; a negative input only adds a leading minus.
	 * Example: -3723500 ms gives 3723 s, so s=3, min=2, h=1, giving "-1:02:03" or "-1h02min".
	 */
	static String millisToString(long millis, boolean units) {
		boolean negative;
		int h, min, s;
		negative = millis < 0;
		millis = Math.abs(millis);

		millis /= 1000;
		s = (int) (millis % 60);
		millis /= 60;
		min = (int) (millis % 60);
		millis /= 60; /* now it is hours */
		h = (int) millis;

		DecimalFormat format = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);

		format.applyPattern("00");
		// With units, seconds are dropped once there is a minute: 125000 ms gives "2min".
		if (units) {
			return h > 0 ? "" + (negative ? "-" : "") + (h) + "h"
					+ format.format(min) + "min" : min > 0 ? "" + (negative ? "-" : "")
					+ min + "min" : "" + (negative ? "-" : "") + (s) + "s";
		} else {
			return h > 0 ? "" + (negative ? "-" : "") + (h) + ":"
					+ format.format(min) + ":" + format.format(s) : "" + (negative ? "-" : "")
					+ min + ":" + format.format(s);
		}
	}
}
