/*
 * Builds a single SpannableString for a marquee by joining promoter titles with " | ". group
 * records each title's start and end offsets in a MarqueePartStyle. stylizedMarquee then applies
 * each part's spans over its title and a black color span over the separator that follows it. Each
 * part gets a random foreground color span plus a ClickableSpan that draws red without underline
 * and whose onClick does nothing.
 */
package com.taobao.newxp.view.text;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.taobao.newxp.Promoter;
import com.taobao.newxp.controller.ExchangeDataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class MarqueeStyleTool {

	ExchangeDataService mExchangeDataService;
	public MarqueeStyleTool(ExchangeDataService service){
		mExchangeDataService = service;
	}

	public SpannableString stylizedMarquee(List<Promoter> promoters) {
		SpannableString spanStr = null;
		// Returns null for a null or empty list.
		if (promoters == null || promoters.size() == 0) {
			return spanStr;
		}
		// One style per promoter; group fills them in list order.
		MarqueePartStyle[] ms = new MarqueePartStyle[promoters.size()];
		String interval = " | ";
		String text = group(promoters, interval, ms);
		spanStr = new SpannableString(text);

		for (MarqueePartStyle style : ms) {
			for (Object span : style.spans) {
				spanStr.setSpan(span, style.start, style.end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			int gapStart = style.end;
			int gapEnd = gapStart + interval.length();
			// The last title has no separator after it, so its gap would pass the end of the text.
			// For example, with titles "ab" and "cde" the text "ab | cde" has length 8: the gap
			// 2..5 is colored black, while the gap 8..11 fails the check.
			if (gapEnd < spanStr.length()) {
				for (Object span : genIntervalSpans()) {
					spanStr.setSpan(span, gapStart, gapEnd,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spanStr;
	}

	private Collection<Object> genIntervalSpans() {
		List<Object> spans = new ArrayList<Object>();
		spans.add(new ForegroundColorSpan(Color.BLACK));
		return spans;
	}

	private int getRandomColor() {
		// Each channel falls in 0..255 because Math.random() is below 1; alpha is fixed at 255.
		int R = (int) (Math.random() * 256);
		int G = (int) (Math.random() * 256);
		int B = (int) (Math.random() * 256);
		return Color.argb(255, R, G, B);
	}

	class MarqueePartStyle {
		/**
		 * Offsets index into the joined text, and end is exclusive as setSpan uses it.
		 */
		int start;
		int end;
		Collection<Object> spans = new ArrayList<Object>();

		MarqueePartStyle(int start, int end) {
			this.start = start;
			this.end = end;
			// The random color span is always first in the list; the clickable span is added after
			// it.
			spans.add(new ForegroundColorSpan(getRandomColor()));
		}

		MarqueePartStyle addSpan(Object obj) {
			spans.add(obj);
			return this;
		}
	}

	private String group(List<Promoter> promoters, String interval,
			MarqueePartStyle[] ms) {
		// cursor is where the next title starts, counting a separator after every title. For
		// example, "ab" then "cde" gives ranges 0..2 and 5..8.
		int l = 0, i = 0, st = 0, end = 0, cursor = 0, pos = 0;
		StringBuilder sb = new StringBuilder();
		l = promoters == null ? 0 : promoters.size();
		for (; i < l; i++) {
			Promoter p = promoters.get(i);

			st = cursor;
			// Every title must be non-null, because length() is called on it.
			end = cursor + p.title.length();
			cursor = end + interval.length();

			sb.append(p.title);
			if (i < l - 1) {
				sb.append(interval);
			}
			// pos is bounded by ms.length, so a shorter array styles only the first titles.
			if (ms != null && pos < ms.length) {
				ms[pos++] = new MarqueePartStyle(st, end)
						.addSpan(new ClickableSpan() {

							@Override
							public void onClick(View widget) {
							}

							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(Color.RED);
								ds.setUnderlineText(false);
							}
						});
			}
		}
		return sb.toString();
	}

}
