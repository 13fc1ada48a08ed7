/*
 * Forwards a warning to android.util.Log under the caller's tag.
 */
package com.taobao.newxp.common;

public class Log {

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}
}
