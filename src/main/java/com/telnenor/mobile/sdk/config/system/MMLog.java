/*
 * Writes info and warning lines to android.util.Log, all under ExchangeConstants.LOG_TAG; the
 * two-argument warning also logs the exception's stack trace.
 */
package com.telnenor.mobile.sdk.config.system;

import android.util.Log;

import com.telnenor.mobile.sdk.config.ExchangeConstants;

public class MMLog {

	public static void i(String msg) {
		Log.i(ExchangeConstants.LOG_TAG, msg);
	}

	public static void w(String msg) {
		Log.w(ExchangeConstants.LOG_TAG, msg);
	}

	public static void w(Exception e, String msg) {
		Log.w(ExchangeConstants.LOG_TAG, msg, e);
	}
}
