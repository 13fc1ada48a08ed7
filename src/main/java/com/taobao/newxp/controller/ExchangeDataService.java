/*
 * Fetches one slot's ads as JSON over HTTP GET and sends impression and click reports, all on one
 * worker thread that every instance shares. requestDataAsyn runs get and then parse on the worker
 * and posts the resulting list back to the main thread. report builds its query on the caller's
 * thread and then fires get without waiting for it. parse also stores the answer's display_type in
 * the service's Entity.
 */
package com.taobao.newxp.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taobao.newxp.Promoter;
import com.telnenor.mobile.sdk.config.ExchangeConstants;
import com.telnenor.mobile.sdk.config.system.MMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the ad exchange server at ExchangeConstants.SERVER_URL for one ad slot. Requests and
 * reports run one after another off the main thread.
 */
public class ExchangeDataService {

	/**
	 * Static and single-threaded, so the requests and reports of all instances run one at a time,
	 * in the order they were submitted; the tests rely on this and use a later report as proof
	 * that an earlier request has finished.
	 */
	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Entity mEntity;
	private int mRequestCount = 0;

	public ExchangeDataService(String slotId) {
		mEntity = new Entity(slotId);
	}

	public Entity getEntity() {
		return mEntity;
	}

	/**
	 * Asks the server for the slot's ads and hands them to the listener on the main thread, with
	 * keyId 0 and no data when the server can't be reached or its answer can't be read.
	 */
	public void requestDataAsyn(Context context,
			final XpListenersCenter.ExchangeDataRequestListener listener) {
		// Counting starts at 1, so a keyId is never 0 until the int wraps, which leaves 0 free to
		// mean failure.
		final int keyId = ++mRequestCount;
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				List<Promoter> data = null;
				try {
					// Any exception leaves data null and reaches the listener as keyId 0. Examples
					// are a null SERVER_URL giving the malformed URL "null/ads?...", a timeout, or
					// an answer without promoters.
					data = parse(get("/ads?slot=" + Uri.encode(mEntity.slotId)));
				} catch (Exception e) {
					MMLog.w(e, ExchangeConstants.LOG_TAG + "request failed");
				}
				final List<Promoter> result = data;
				// The listener always runs on the main thread, never on the worker.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.dataReceived(result == null ? 0 : keyId, result);
					}
				});
			}
		});
	}

	public void reportImpression(Promoter... promoters) {
		report("impression", promoters, "");
	}

	public void reportClick(Promoter promoter, int index) {
		report("click", new Promoter[] {promoter}, "&index=" + index);
	}

	private void report(String kind, Promoter[] promoters, String more) {
		String[] ids = new String[promoters.length];
		for (int i = 0; i < promoters.length; i++) {
			ids[i] = promoters[i].id;
		}
		// The ids are joined with commas and the result is encoded, so a report of a and b sends
		// ids=a%2Cb; a click also appends &index=n.
		final String path = "/report?slot=" + Uri.encode(mEntity.slotId) + "&kind=" + kind
				+ "&ids=" + Uri.encode(TextUtils.join(",", ids)) + more;
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					get(path);
				} catch (Exception e) {
					MMLog.w(e, ExchangeConstants.LOG_TAG + "report failed: " + path);
				}
			}
		});
	}

	private List<Promoter> parse(String answer) throws JSONException {
		JSONObject json = new JSONObject(answer);
		JSONArray ads = json.getJSONArray("promoters");
		List<Promoter> data = new ArrayList<Promoter>();
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			Promoter p = new Promoter();
			p.id = ad.optString("id", null);
			p.display_type = ad.optInt("display_type");
			p.title = ad.optString("title", null);
			p.url = ad.optString("url", null);
			p.text_size = ad.optString("text_size", null);
			p.text_color = ad.optString("text_color", null);
			data.add(p);
		}
		// This is read after the list is built. A missing display_type throws here, so the whole
		// request fails even when the ads parsed, and the Entity keeps its earlier value.
		mEntity.displayType = json.getString("display_type");
		return data;
	}

	private static String get(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(ExchangeConstants.SERVER_URL + path)
				.openConnection();
		// Allows 10 s to connect and 10 s between reads; a stalled server ends in a
		// SocketTimeoutException, which is an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies 4096-byte chunks until read returns -1 at the end of the body.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// disconnect runs even when reading throws; getInputStream throws for an HTTP status
			// of 400 or above, so such an answer counts as a failure.
			conn.disconnect();
		}
	}

	/**
	 * The request of one ad slot.
	 */
	public static class Entity {
		public final String slotId;
		// "text" or "text_marquee", as the server's last answer set it.
		public String displayType;

		Entity(String slotId) {
			this.slotId = slotId;
		}
	}
}
