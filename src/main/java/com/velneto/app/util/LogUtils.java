/*
 * Passes a tag and a message straight to Android's error-level log.
 */
package com.velneto.app.util;

import android.util.Log;

public class LogUtils {

	public static void logE(String tag, String msg) {
		Log.e(tag, msg);
	}
}
