package com.taobao.newxp.view.text;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taobao.newxp.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example under Robolectric against the ad server that -Dad.server names, and prints what
 * it places (not a test: the build's test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
				new Intent().putExtra(ExampleActivity.SERVER, System.getProperty("ad.server"))).setup().get();
		for (int i = 0; i < 300 && activity.layout.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		View placed = activity.layout.getChildAt(0);
		if (placed instanceof ViewFlipper) {
			ViewFlipper flipper = (ViewFlipper) placed;
			for (int i = 0; i < flipper.getChildCount(); i++) {
				System.out.println("text link: " + ((TextView) flipper.getChildAt(i)).getText());
			}
		} else if (placed instanceof MarqueeWebview) {
			// The host's part: the marquee gets a size, and loads its page.
			MarqueeWebview marquee = (MarqueeWebview) placed;
			marquee.onSizeChanged(480, 40, 0, 0);
			System.out.println("marquee: " + shadowOf(marquee).getLastLoadDataWithBaseURL().data);
		} else {
			System.out.println("nothing placed");
		}
		// Gives the impression report time to reach the server.
		Thread.sleep(1000);
	}
}
