/*
 * Runs ExampleActivity under Robolectric against a separate JVM running stubs/AdServer.java, which
 * serves the JSON written to adsFile and prints one line per report. A reader thread queues those
 * lines in reports, so each test can assert which impressions and clicks arrived and in what
 * order. start writes an answer, launches the activity, and waits for its request to finish by
 * sending a barrier report through the same single worker. Tests then check the placed ViewFlipper
 * or MarqueeWebview, its flips and its clicks.
 */
package com.taobao.newxp.view.text;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taobao.newxp.Promoter;
import com.taobao.newxp.controller.ExchangeDataService;
import com.taobao.newxp.example.ExampleActivity;
import com.telnenor.mobile.sdk.config.ExchangeConstants;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The example activity against the ad server stand-in, one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public class TextAdsTest {

	private static Process standIn;
	private static String serverUrl;
	private static File adsFile;
	/**
	 * Filled by the reader thread for the whole class and cleared before each test, so a test sees
	 * only its own reports. It is a deque so that start can push back reports it read past.
	 */
	private static final BlockingDeque<String> reports = new LinkedBlockingDeque<String>();

	/**
	 * Three complete text links of display_type 2, with their sizes given as a size name and as
	 * two point values.
	 */
	private static final String A = ad("a", 2, "Ad A", "https://a.org", "小四", "#FF0000");
	private static final String B = ad("b", 2, "Ad B", "https://b.org", "20", "#0000FF");
	private static final String C = ad("c", 2, "Ad C", "https://c.org", "14", "#00FF00");

	@BeforeClass
	public static void startStandIn() throws IOException {
		adsFile = File.createTempFile("ads", ".json");
		// Runs the server source file directly with the JVM that runs the tests; port 0 asks for a
		// free port, and stderr is merged into the same stream.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/AdServer.java", "0", adsFile.getPath()).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), UTF_8));
		serverUrl = out.readLine().replace("listening on ", "");
		// Every later output line is a report and goes into reports; the loop ends when the
		// process closes its output.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					reports.add(line);
				}
			} catch (IOException e) {
				// the stand-in has stopped
			}
		});
		// Made a daemon so that the blocked reader does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopStandIn() {
		// Once the process stops, the reader sees end of stream or an IOException and exits.
		standIn.destroy();
	}

	@Before
	public void clearReports() {
		reports.clear();
	}

	@Test
	public void flipperShowsTheFilteredAdsColouredAndSizedAndFlips() throws Exception {
		// Of the four ads, the type 1 ad and the ad with an empty url are expected to be dropped,
		// leaving A and B in order.
		ExampleActivity activity = start(answer("text", ad("x", 1, "Other type", "https://x.org", "14", "#000000"),
				A, ad("y", 2, "No url", "", "14", "#000000"), B));
		ViewFlipper flipper = (ViewFlipper) activity.layout.getChildAt(0);
		assertEquals(2, flipper.getChildCount());
		// A's size name is expected to give 12 sp, and B's "20" 20 sp.
		assertShows((TextView) flipper.getChildAt(0), "Ad A", "#FF0000", 12);
		assertShows((TextView) flipper.getChildAt(1), "Ad B", "#0000FF", 20);
		// Only the first, visible ad is reported, not B in the hidden view.
		assertEquals("impression ids=a", nextReport());
		assertTrue(flipper.isFlipping());
	}

	@Test
	public void afterEachFlipTheShownAdIsReportedAndTheHiddenViewGetsTheNextAd() throws Exception {
		// With three ads and two views, A and B fill the views; after each flip the test expects
		// the ad now shown to be reported and the hidden view to get the next ad of the rotation.
		ExampleActivity activity = start(answer("text", A, B, C));
		assertEquals("impression ids=a", nextReport());
		ViewFlipper flipper = (ViewFlipper) activity.layout.getChildAt(0);
		flip(activity, flipper);
		assertEquals("impression ids=b", nextReport());
		// After the first flip B shows, so view 0, which held A, is hidden and gets C.
		assertEquals("Ad C", ((TextView) flipper.getChildAt(0)).getText().toString());
		flip(activity, flipper);
		assertEquals("impression ids=c", nextReport());
		// After the second flip C shows in view 0; the rotation wraps past C, so view 1 gets A
		// again.
		assertEquals("Ad A", ((TextView) flipper.getChildAt(1)).getText().toString());
	}

	@Test
	public void clickOnATextLinkOpensItsUrlAndReportsTheClick() throws Exception {
		ExampleActivity activity = start(answer("text", A, B));
		assertEquals("impression ids=a", nextReport());
		TextView second = (TextView) ((ViewFlipper) activity.layout.getChildAt(0)).getChildAt(1);
		((Spanned) second.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(second);
		// The span's onClick is called directly, without a touch event; the expected report names
		// b with index 0.
		assertOpened(activity, "https://b.org");
		assertEquals("click ids=b index=0", nextReport());
	}

	@Test
	public void marqueeLoadsColouredLinksStaticWhenTheyFitElseScrollingAndReportsOnce() throws Exception {
		ExampleActivity activity = start(answer("text_marquee", A, B));
		MarqueeWebview marquee = (MarqueeWebview) activity.layout.getChildAt(0);
		// The host's part: the marquee gets a size.
		marquee.onSizeChanged(100000, 40, 0, 0);
		// At width 100000 both titles fit, so the page is expected to hold static links with no
		// marquee tag.
		String page = shadowOf(marquee).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<a href='native://number_0' style='text-decoration: none;'>"
				+ "<span style='color:#FF0000'>Ad A</span></a><span style='color:#FF0000'> | </span>"
				+ "<a href='native://number_1' style='text-decoration: none;'><span style='color:#0000FF'>Ad B</span></a>"));
		assertFalse(page.contains("<marquee"));
		// Shrinking the width from 100000 to 10 must reload the page with a scrolling marquee tag.
		marquee.onSizeChanged(10, 40, 100000, 40);
		assertTrue(shadowOf(marquee).getLastLoadDataWithBaseURL().data.contains("<marquee"));
		// Both ads go into one report, and a 500 ms poll shows that the reload after the resize
		// sent no second report.
		assertEquals("impression ids=a,b", nextReport());
		assertNull(reports.poll(500, TimeUnit.MILLISECONDS));

		// New ads for a view that keeps its size, after an empty list hid it.
		ExchangeDataService service = new ExchangeDataService("example-slot");
		// An empty list hides the view; a new non-empty list at the same size shows the view
		// again, loads the new title and reports it.
		marquee.setPromoters(service, new ArrayList<Promoter>());
		assertEquals(View.INVISIBLE, marquee.getVisibility());
		Promoter c = new Promoter();
		c.id = "c";
		c.title = "Ad C";
		c.text_size = "14";
		c.text_color = "#00FF00";
		marquee.setPromoters(service, Collections.singletonList(c));
		assertEquals(View.VISIBLE, marquee.getVisibility());
		assertTrue(shadowOf(marquee).getLastLoadDataWithBaseURL().data.contains("Ad C"));
		assertEquals("impression ids=c", nextReport());
	}

	@Test
	public void marqueeClickOpensThatAdAndReportsItsClick() throws Exception {
		ExampleActivity activity = start(answer("text_marquee", A, B));
		MarqueeWebview marquee = (MarqueeWebview) activity.layout.getChildAt(0);
		// Calls the client's URL hook as the WebView would for a tapped link; number_1 selects the
		// second ad, B, and its index 1 goes into the report.
		shadowOf(marquee).getWebViewClient().shouldOverrideUrlLoading(marquee, "native://number_1");
		assertOpened(activity, "https://b.org");
		assertEquals("click ids=b index=1", nextReport());
	}

	@Test
	public void nothingIsPlacedWhenTheServerFailsOrNoAdPasses() throws Exception {
		// Binding port 0 and then closing the socket gives a loopback port that nothing listens
		// on, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		ExampleActivity unreachable = startAt("http://127.0.0.1:" + closed.getLocalPort());
		// Polls up to 1000 times with 10 ms pauses, because the failing request runs on the worker
		// and its callback needs the main looper to be idled.
		for (int i = 0; i < 1000 && !requestFailed(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(requestFailed());
		assertEquals(0, unreachable.layout.getChildCount());

		// Clears the captured logs so that the next requestFailed check sees only the second
		// activity's failure.
		ShadowLog.clear();
		// "not json" makes the JSONObject constructor throw, so the request fails even though the
		// HTTP answer succeeded.
		ExampleActivity unreadable = start("not json");
		assertTrue(requestFailed());
		assertEquals(0, unreadable.layout.getChildCount());

		// When no ad passes the filter, nothing is placed and the activity keeps running.
		ExampleActivity noneShown = start(answer("text", ad("x", 1, "Other type", "https://x.org", "14", "#000000")));
		assertEquals(0, noneShown.layout.getChildCount());
		assertFalse(noneShown.isFinishing());
	}

	private static String ad(String id, int type, String title, String url, String size, String color) {
		return String.format("{\"id\":\"%s\",\"display_type\":%d,\"title\":\"%s\",\"url\":\"%s\","
				+ "\"text_size\":\"%s\",\"text_color\":\"%s\"}", id, type, title, url, size, color);
	}

	/**
	 * For example, answer("text", A) gives {"display_type":"text","promoters":[{...A...}]}.
	 */
	private static String answer(String displayType, String... ads) {
		return "{\"display_type\":\"" + displayType + "\",\"promoters\":[" + String.join(",", ads) + "]}";
	}

	private static ExampleActivity startAt(String url) {
		return Robolectric.buildActivity(ExampleActivity.class,
				new Intent().putExtra(ExampleActivity.SERVER, url)).setup().get();
	}

	// Starts the example on the stand-in's answer and returns once that answer is handled.
	private static ExampleActivity start(String answer) throws Exception {
		// The server reads this file anew at each /ads request, so the next activity gets this
		// answer.
		Files.write(adsFile.toPath(), answer.getBytes(UTF_8));
		ExampleActivity activity = startAt(serverUrl);
		// Requests and reports run in turn on one worker: once a later report reaches the
		// stand-in, the answer is handled or waits on the main looper.
		Promoter barrier = new Promoter();
		barrier.id = "barrier";
		// This report is queued on the static worker after the activity's request, so its arrival
		// shows that the request has ended.
		new ExchangeDataService("barrier").reportImpression(barrier);
		List<String> earlier = new ArrayList<String>();
		// Reports that arrive before the barrier, such as an earlier impression, are set aside; a
		// null from the 10 s timeout fails the test.
		for (String line; !"impression ids=barrier".equals(line = nextReport()); ) {
			assertNotNull("the barrier report never came", line);
			earlier.add(line);
		}
		// Pushing them to the front in reverse order makes them come out again in their original
		// order.
		for (int i = earlier.size() - 1; i >= 0; i--) {
			reports.addFirst(earlier.get(i));
		}
		// Runs the dataReceived callback that the request posted to the main looper.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static String nextReport() throws InterruptedException {
		// Waits up to 10 s and returns null on timeout.
		return reports.poll(10, TimeUnit.SECONDS);
	}

	private static boolean requestFailed() {
		// Searches Robolectric's captured log lines under LOG_TAG for one that ends with the given
		// phrase.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExchangeConstants.LOG_TAG)) {
			if (item.msg.endsWith("failed to get request data")) {
				return true;
			}
		}
		return false;
	}

	private static void flip(ExampleActivity activity, ViewFlipper flipper) {
		// The host's part: show the next view and end the out animation.
		flipper.showNext();
		// Calls the listener method directly with the flipper's out animation; after this the test
		// expects the report and the refill of the hidden view.
		activity.textLink.onAnimationEnd(flipper.getOutAnimation());
	}

	private static void assertShows(TextView view, String title, String color, float sp) {
		assertEquals(title, view.getText().toString());
		TextPaint paint = new TextPaint();
		((Spanned) view.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].updateDrawState(paint);
		assertEquals(Color.parseColor(color), paint.getColor());
		// Compares sizes in pixels: sp is converted with the view's display metrics, within 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				view.getResources().getDisplayMetrics()), view.getTextSize(), 0.01f);
	}

	private static void assertOpened(ExampleActivity activity, String url) {
		// Takes the next intent that Robolectric recorded as started by the activity.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
	}
}
