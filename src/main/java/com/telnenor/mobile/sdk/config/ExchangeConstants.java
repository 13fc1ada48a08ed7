package com.telnenor.mobile.sdk.config;

/**
 * Settings of the text ads. The app sets SERVER_URL before it creates an ExchangeDataService.
 */
public class ExchangeConstants {

	public static final String LOG_TAG = "TextAd ";
	public static boolean DEBUG_MODE = false;
	// Flip interval of a text link, in ms.
	public static int REFRESH_INTERVAL = 5000;
	// Address of the ad exchange server, such as "http://127.0.0.1:8080". Until it is set, every
	// request fails.
	public static String SERVER_URL;
}
