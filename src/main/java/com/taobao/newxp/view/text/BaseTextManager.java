/*
 * Shared base for the text ad views: it holds the Context and ExchangeDataService that subclasses
 * pass in, turns font size strings into numeric text sizes, narrows promoter lists to entries that
 * can be drawn as text links, and reports impressions through the service. Hypertextlink filters
 * received data with filterUnHypertextlink before rotating through it. It uses fontCast when no
 * fixed size is given and calls sendShowReport whenever an entry becomes visible.
 */
package com.taobao.newxp.view.text;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.newxp.Promoter;
import com.taobao.newxp.controller.AdIterator;
import com.taobao.newxp.controller.ExchangeDataService;

import java.util.ArrayList;
import java.util.List;

public class BaseTextManager {

	/**
	 * Context used by subclasses to create views; set once in the constructor.
	 */
	protected Context mContext;
	/**
	 * One service serves both purposes: subclasses request data through it and sendShowReport
	 * reports impressions through it.
	 */
	protected ExchangeDataService mExchangeDataService;

	public BaseTextManager(Context context, ExchangeDataService service)
	{
		mContext = context;
		mExchangeDataService = service;
	}

	private final int mType = 13;

	// Maps a Chinese font size name or a point value to a text size; unknown values give 14.
	protected static float fontCast(String type) {
		// Every branch trims type again and compares it exactly, so type must not be null. For
		// example " 三号 " gives 16, "小四" and "12" both give 12, and "15" or "16.0" match nothing
		// and keep the default 14.
		float size = 14;
		if ("初号".equals(type.trim())) {
			size = 40;
		} else if ("小初".equals(type.trim())) {
			size = 36;
		} else if ("一号".equals(type.trim())) {
			size = 26;
		} else if ("小一".equals(type.trim())) {
			size = 24;
		} else if ("二号".equals(type.trim())) {
			size = 22;
		} else if ("小二".equals(type.trim())) {
			size = 18;
		} else if ("三号".equals(type.trim())) {
			size = 16;
		} else if ("小三".equals(type.trim())) {
			size = 15;
		} else if ("四号".equals(type.trim())) {
			size = 14;
		} else if ("小四".equals(type.trim())) {
			size = 12;
		} else if ("五号".equals(type.trim())) {
			size = 10.5f;
		} else if ("小五".equals(type.trim())) {
			size = 9;
		} else if ("六号".equals(type.trim())) {
			size = 7.5f;
		} else if ("小六".equals(type.trim())) {
			size = 6.5f;
		} else if ("七号".equals(type.trim())) {
			size = 5.5f;
		} else if ("八号".equals(type.trim())) {
			size = 5;
		} else if ("5".equals(type.trim())) {
			size = 5;
		} else if ("5.5".equals(type.trim())) {
			size = 5.5f;
		} else if ("6.5".equals(type.trim())) {
			size = 6.5f;
		} else if ("7.5".equals(type.trim())) {
			size = 7.5f;
		} else if ("8".equals(type.trim())) {
			size = 8;
		} else if ("9".equals(type.trim())) {
			size = 9;
		} else if ("10".equals(type.trim())) {
			size = 10;
		} else if ("10.5".equals(type.trim())) {
			size = 10.5f;
		} else if ("11".equals(type.trim())) {
			size = 11;
		} else if ("12".equals(type.trim())) {
			size = 12;
		} else if ("14".equals(type.trim())) {
			size = 14;
		} else if ("16".equals(type.trim())) {
			size = 16;
		} else if ("18".equals(type.trim())) {
			size = 18;
		} else if ("20".equals(type.trim())) {
			size = 20;
		} else if ("22".equals(type.trim())) {
			size = 22;
		} else if ("24".equals(type.trim())) {
			size = 24;
		} else if ("26".equals(type.trim())) {
			size = 26;
		} else if ("28".equals(type.trim())) {
			size = 28;
		} else if ("36".equals(type.trim())) {
			size = 36;
		} else if ("48".equals(type.trim())) {
			size = 48;
		} else if ("72".equals(type.trim())) {
			size = 72;
		}
		return size;
	}

	/**
	 * Builds a new list in input order holding only entries with display_type 2 and a non-empty
	 * title, url, text_size and text_color; the input list is not changed. These are the fields
	 * Hypertextlink reads when it styles and sizes each link, and an empty result means nothing
	 * can be shown.
	 */
	protected List<Promoter> filterUnHypertextlink(List<Promoter> data) {
		List<Promoter> nData = new ArrayList<Promoter>();
		for (Promoter ad : data) {
			if (ad.display_type == 2 && !TextUtils.isEmpty(ad.title)
					&& !TextUtils.isEmpty(ad.url)
					&& !TextUtils.isEmpty(ad.text_size)
					&& !TextUtils.isEmpty(ad.text_color)) {
				nData.add(ad);
			}
		}
		return nData;
	}

	/**
	 * Reports a single impression by wrapping the shown promoter in a one-element array.
	 */
	protected void sendShowReport(AdIterator.PromoterInData showData) {
		mExchangeDataService.reportImpression(new Promoter[] {showData.mPromoter});
	}
}
