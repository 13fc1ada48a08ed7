/*
 * Checks three pieces on their own under Robolectric: the spanned marquee text that
 * MarqueeStyleTool builds, how BaseTextManager.fontCast turns size strings into points, and which
 * ads filterUnHypertextlink keeps. ad builds a type 2 promoter from the given fields, and
 * assertOnlySpan demands exactly one span of a kind that exactly covers a range.
 */
package com.taobao.newxp.view.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import com.taobao.newxp.Promoter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules that the text ads rest on: the marquee text, fontCast and the filter.
 */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

	@Test
	public void stylizedMarqueeGivesEachTitleAColourAndAClickSpanAndEachSeparatorBlack() {
		MarqueeStyleTool tool = new MarqueeStyleTool(null);
		SpannableString text = tool.stylizedMarquee(Arrays.asList(ad("ab", "u", "14", "#000000"),
				ad("cde", "u", "14", "#000000")));
		// The titles are joined by " | ": "ab" covers 0 to 2, the separator 2 to 5, and "cde" 5 to
		// 8.
		assertEquals("ab | cde", text.toString());
		assertOnlySpan(text, 0, 2, ClickableSpan.class);
		assertOnlySpan(text, 5, 8, ClickableSpan.class);
		assertOnlySpan(text, 0, 2, ForegroundColorSpan.class);
		assertOnlySpan(text, 5, 8, ForegroundColorSpan.class);
		ForegroundColorSpan gap = assertOnlySpan(text, 2, 5, ForegroundColorSpan.class);
		assertEquals(Color.BLACK, gap.getForegroundColor());
		// A null list and an empty list both give null, not an empty text.
		assertNull(tool.stylizedMarquee(null));
		assertNull(tool.stylizedMarquee(Collections.<Promoter>emptyList()));
	}

	@Test
	public void fontCastReadsSizeNamesAndPointValuesExactlyElseGives14() {
		assertEquals(40f, BaseTextManager.fontCast("初号"), 0f);
		assertEquals(12f, BaseTextManager.fontCast("小四"), 0f);
		assertEquals(5f, BaseTextManager.fontCast("八号"), 0f);
		// " 10.5 " is expected to give 10.5 after trimming, while "12pt" is expected to give the
		// default 14.
		assertEquals(10.5f, BaseTextManager.fontCast(" 10.5 "), 0f);
		assertEquals(72f, BaseTextManager.fontCast("72"), 0f);
		assertEquals(14f, BaseTextManager.fontCast("14.0"), 0f);
		assertEquals(14f, BaseTextManager.fontCast("12pt"), 0f);
	}

	@Test
	public void filterKeepsOnlyCompleteTextLinksInTheirOrder() {
		Promoter first = ad("first", "u", "14", "#000000");
		Promoter otherType = ad("other", "u", "14", "#000000");
		// Has the same fields as first, except for display type 1.
		otherType.display_type = 1;
		Promoter last = ad("last", "u", "14", "#000000");
		// Each middle ad lacks one field: an empty title, a null url, an empty size, or a null
		// colour.
		List<Promoter> data = new ArrayList<Promoter>(Arrays.asList(first, otherType, ad("", "u", "14", "#000000"),
				ad("t", null, "14", "#000000"), ad("t", "u", "", "#000000"), ad("t", "u", "14", null), last));
		BaseTextManager manager = new BaseTextManager(RuntimeEnvironment.getApplication(), null);
		assertEquals(Arrays.asList(first, last), manager.filterUnHypertextlink(data));
		// The input list still holds all 7 ads, so the result is a separate list.
		assertEquals(7, data.size());
	}

	private static Promoter ad(String title, String url, String size, String color) {
		Promoter p = new Promoter();
		p.display_type = 2;
		p.title = title;
		p.url = url;
		p.text_size = size;
		p.text_color = color;
		return p;
	}

	private static <T> T assertOnlySpan(SpannableString text, int start, int end, Class<T> kind) {
		// The count check, together with the start and end checks, makes sure that exactly one
		// span of that kind sits on the range and matches it.
		T[] spans = text.getSpans(start, end, kind);
		assertEquals(1, spans.length);
		assertEquals(start, text.getSpanStart(spans[0]));
		assertEquals(end, text.getSpanEnd(spans[0]));
		return spans[0];
	}
}
