/*
 * Thin wrappers over Android logging at info and debug level.
 */
package com.prilador.sdk.utils;

import android.util.Log;

public class SDKLog {
	public static void log(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.i(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
