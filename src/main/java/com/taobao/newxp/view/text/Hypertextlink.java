/*
 * Shows text-link ads inside a caller-supplied layout. The constructor starts an asynchronous data
 * request. When data arrives, receivedData filters it, wraps it in an AdIterator and adds one of
 * two views depending on the service entity's displayType: a MarqueeWebview holding all entries,
 * or a ViewFlipper that alternates between two single-line TextViews. In flipper mode each
 * TextView stays paired with firstData or secondData. After every flip, the end of the out
 * animation calls updateReserveTv, which reports the now-visible entry and refills the hidden view
 * with the next rotated entry. Clicks look up the tapped view's paired data and hand it to
 * DisplayManager.
 */
package com.taobao.newxp.view.text;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telnenor.mobile.sdk.config.ExchangeConstants;
import com.telnenor.mobile.sdk.config.system.MMLog;
import com.taobao.newxp.Promoter;
import com.taobao.newxp.common.Log;
import com.taobao.newxp.controller.AdIterator;
import com.taobao.newxp.controller.DisplayManager;
import com.taobao.newxp.controller.ExchangeDataService;
import com.taobao.newxp.controller.XpListenersCenter;

import java.util.List;

public class Hypertextlink extends BaseTextManager implements Animation.AnimationListener{

	/**
	 * Layout that receives the flipper or marquee view once data arrives.
	 */
	public ViewGroup mFatherLayout;
	private static final int TEXT_BASE_COLOR = Color.BLACK;
	private static final String DEFAULT_TEXT = "text";
	private static final String MARQUEE_TEXT = "text_marquee";
	/**
	 * A value above zero fixes every entry's size in sp; otherwise each entry's text_size goes
	 * through fontCast.
	 */
	private final int fontSize;
	/**
	 * Filtered list, assigned only in receivedData; attachLoopText reads its size, so it must run
	 * after receivedData.
	 */
	private List<Promoter> mData;
	private static final int ANIM_DURATION = 300;

	private TextView firstTv;
	private TextView secondTv;
	private ViewFlipper rootFlipper;
	/**
	 * firstData and secondData hold the entries currently placed in firstTv and secondTv; click
	 * handling and impression reports read them.
	 */
	private AdIterator.PromoterInData firstData;
	private AdIterator.PromoterInData secondData;
	/**
	 * Created in receivedData over mData; every entry put into a TextView comes from
	 * rotateGetMore.
	 */
	private AdIterator mAdRotator;

	public Hypertextlink(Context context, ViewGroup fatherLayout, int fontSize, ExchangeDataService service) {
		super(context, service);
		this.mFatherLayout = fatherLayout;
		this.fontSize = fontSize;
		XpListenersCenter.ExchangeDataRequestListener listener = new XpListenersCenter.ExchangeDataRequestListener() {

			@Override
			public void dataReceived(int keyId, List<Promoter> data) {
				// A keyId of 0 is treated as a failed request and only logged; any other key
				// passes the list on.
				if (keyId == 0) {
					MMLog.i(ExchangeConstants.LOG_TAG + "failed to get request data");
				} else {
					receivedData(data);
				}

			}
		};

		// The request is asynchronous, so nothing is added to mFatherLayout until the listener
		// fires.
		this.mExchangeDataService.requestDataAsyn(mContext, listener);
	}

	protected void attachLoopText(
			ViewGroup fatherLayout ) {

		rootFlipper = new ViewFlipper(mContext);
		ViewGroup.LayoutParams flipperLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Flips every 3000 ms in debug mode, otherwise at the configured refresh interval.
		rootFlipper.setFlipInterval(ExchangeConstants.DEBUG_MODE ? 3000 : ExchangeConstants.REFRESH_INTERVAL);
		rootFlipper.setLayoutParams(flipperLp);

		firstTv = new TextView(mContext);
		ViewGroup.LayoutParams firstLp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		firstTv.setSingleLine(true);
		firstTv.setTextColor(TEXT_BASE_COLOR);
		firstTv.setEllipsize(TextUtils.TruncateAt.END);
		firstTv.setLayoutParams(firstLp);

		secondTv = new TextView(mContext);
		ViewGroup.LayoutParams secondLp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		secondTv.setSingleLine(true);
		secondTv.setTextColor(TEXT_BASE_COLOR);
		secondTv.setEllipsize(TextUtils.TruncateAt.END);
		secondTv.setLayoutParams(secondLp);

		// Must come after both TextViews are created, because it fills them.
		initTextData();

		assemblyAnim(rootFlipper);
		rootFlipper.addView(firstTv);
		rootFlipper.addView(secondTv);
		// With a single entry the flipper never starts, so it stays on firstTv and no further
		// reports are sent.
		if (mData.size() > 1) {
			rootFlipper.startFlipping();
		}
		fatherLayout.addView(rootFlipper);
		// Only the first visible entry is reported here; each later impression is sent from
		// updateReserveTv after a flip.
		sendShowReport(firstData);
	}

	private void initTextData() {
		// Two consecutive entries are taken so the hidden view already holds the next ad when the
		// first flip happens.
		firstData = mAdRotator.rotateGetMore();
		secondData = mAdRotator.rotateGetMore();
		wrapTextView(firstTv, firstData.mPromoter);
		wrapTextView(secondTv, secondData.mPromoter);
		// LinkMovementMethod is what delivers touches to the ClickableSpan; without it onClick
		// would never run.
		firstTv.setLinksClickable(true);
		if (firstTv.getLinksClickable()) {
			firstTv.setMovementMethod(LinkMovementMethod.getInstance());
		}
		secondTv.setLinksClickable(true);
		if (secondTv.getLinksClickable()) {
			secondTv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void wrapTextView(TextView textview, Promoter data) {
		textview.setText(stylizedString(data));
		// For example, with fontSize 0 and text_size "小四" the text is set to 12 sp.
		if(fontSize > 0){
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}else{
			try{
				textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontCast(data.text_size));
			}catch(NumberFormatException e){
				MMLog.w(ExchangeConstants.LOG_TAG + "Hypertextlink adapter textsize error:" + data.text_size);
				textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			}
		}
	}

	private void assemblyAnim(ViewFlipper rootFlipper) {
		// Animation resources referenced by raw id
		Animation inAnim = AnimationUtils.loadAnimation(mContext, 1342439429);
		Animation outAnim = AnimationUtils.loadAnimation(mContext, 1342439436);
		// Only the out animation has the listener, so updateReserveTv runs once per flip.
		outAnim.setAnimationListener(this);
		inAnim.setDuration(ANIM_DURATION);
		outAnim.setDuration(ANIM_DURATION);

		rootFlipper.setInAnimation(inAnim);
		rootFlipper.setOutAnimation(outAnim);
	}

	protected void updateReserveTv() {
		// This runs at the end of the out animation, when getCurrentView is the view that just
		// came in, so the other view is off screen and can be refilled.
		TextView currentTv = (TextView) rootFlipper.getCurrentView();
		AdIterator.PromoterInData nextData = mAdRotator.rotateGetMore();
		TextView tarTv = null;
		// For example, after flipping to firstTv, firstData is reported, and the next entry goes
		// into secondTv and becomes secondData, so each view stays paired with its data.
		if (currentTv != null && currentTv == firstTv) {
			tarTv = secondTv;
			sendShowReport(firstData);
			secondData = nextData;
		} else {
			tarTv = firstTv;
			sendShowReport(secondData);
			firstData = nextData;
		}
		wrapTextView(tarTv, nextData.mPromoter);

	}

	private SpannableString stylizedString(final Promoter data) {
		SpannableString spanStr = null;
		// A null result leaves the TextView with no clickable text.
		if (TextUtils.isEmpty(data.title) || TextUtils.isEmpty(data.url)) {
			return spanStr;
		}
		spanStr = new SpannableString(data.title);
		ClickableSpan span = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				AdIterator.PromoterInData clickAd = null;
				// The data is picked by which TextView was tapped, so a click opens the entry
				// currently shown in that view.
				if (widget != null && widget == firstTv) {
					clickAd = firstData;
				} else {
					clickAd = secondData;
				}
				DisplayManager.adpter(clickAd, mContext, mExchangeDataService, false, 0);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				// Falls back to black when Color.parseColor rejects text_color; the underline is
				// turned off so the link shows as plain colored text.
				int color = Color.BLACK;
				try {
					color = Color.parseColor(data.text_color);
				} catch (Exception e) {
					Log.w(ExchangeConstants.LOG_TAG,
							"Parse color error;[parse code:" + data.text_color
									+ "]");
				}
				ds.setColor(color);
				ds.setUnderlineText(false);
			}
		};
		spanStr.setSpan(span, 0, data.title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}


	private void receivedData(List<Promoter> data) {
		// Null or empty data leaves the layout untouched.
		if (data != null && data.size() > 0) {
			mData = filterUnHypertextlink(data);
			mAdRotator = new AdIterator(mData);
			// The iterator already exists at this point, but if filtering left nothing this return
			// stops before any view is added.
			if (mData == null || mData.size() == 0) {
				return;
			}
			// A trimmed displayType equal to "text_marquee" selects the marquee; any other value
			// gives the flipper.
			if (MARQUEE_TEXT.equals(mExchangeDataService.getEntity().displayType.trim())) {
				attachMarqueeText(mFatherLayout);
			} else {
				attachLoopText(mFatherLayout);
			}
		}
	}

	private void attachMarqueeText(ViewGroup mFatherLayout) {
		// The marquee gets the whole filtered list and the service, and is added at full width
		// with a transparent background.
		MarqueeWebview tv = new MarqueeWebview(mContext);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setPromoters(mExchangeDataService, mData);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mFatherLayout.addView(tv, lp);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Each finished out animation rotates in the next entry and reports the visible one.
		updateReserveTv();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
