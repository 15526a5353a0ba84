/*
 * Builds a Message from the global pool with its what and obj set.
 */
package com.prilador.sdk;

import android.os.Message;

public class MessageUtils {
	public static Message obtain(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
}
