package com.taobao.newxp.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * What a click on an ad does.
 */
public class DisplayManager {

	/**
	 * Opens the ad's url and reports the click with the ad's index in the view. unused is false
	 * at every caller and means nothing.
	 */
	public static void adpter(AdIterator.PromoterInData data, Context context,
			ExchangeDataService service, boolean unused, int index) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.mPromoter.url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		service.reportClick(data.mPromoter, index);
	}
}
