/*
 * Shows a list of promoters in a WebView as one line of coloured HTML links separated by " | ".
 * The line is static when its measured width fits the view and a scrolling marquee when it does
 * not. setPromoters and onSizeChanged both feed loadFormatData, which builds the HTML, loads it
 * and reports the promoters once to the data service. Taps on a link are caught by the
 * WebViewClient and passed to DisplayManager with the promoter's list index, so the link numbers
 * and mPromoters must stay in step.
 */
package com.taobao.newxp.view.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnenor.mobile.sdk.config.ExchangeConstants;
import com.telnenor.mobile.sdk.config.system.MMLog;
import com.taobao.newxp.Promoter;
import com.taobao.newxp.controller.AdIterator;
import com.taobao.newxp.controller.DisplayManager;
import com.taobao.newxp.controller.ExchangeDataService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

/**
 * webView实现
 *
 */

public class MarqueeWebview extends WebView {

    /**
     * True once the current promoters have been passed to reportImpression; setPromoters clears it
     * only when the view already has a width.
     */
    boolean isReport = false;


    // 静态显示的html
    static final String baseHtml =
            "<html><div style='background-color:transparent;color:transparent;overflow: hidden; white-space: nowrap;'>%s</div></html>";
    // 滚动显示的html
    static final String baseMarqueeHtml =
            "<html><div style='background-color:transparent;color:transparent; overflow: hidden; white-space: nowrap;' ontouchend='marqueeStart(event);' ontouchmove='marqueeMove(event);' ontouchcancel='marqueeStart(event);' ontouchstart='marqueeStop(event);'><marquee id='marquee' align='left' behavior='scroll' bgcolor='transparent' direction='left' width='%s' height='%s'loop='-1' scrollamount='10' scrolldelay='100'>%s</marquee></div></html><script>element.addEventListener('touchstart', touchStart, false);element.addEventListener('touchmove', touchMove, false);element.addEventListener('touchend', touchEnd, false);element.addEventListener('touchcancel', touchCancel, false);function marqueeStop(event) {var m = document.getElementById('marquee');m.stop();}function marqueeMove(event) {event.preventDefault();}function marqueeStart(event) {var m = document.getElementById('marquee');m.start();}</script>";

    static boolean DEBUG = false;
    /**
     * {@link Promoter}的分隔符
     */
    private static final String divideLine = " | ";

    private List<Promoter> mPromoters;
    private ExchangeDataService mExService;

    /**
     * Text size taken from the first promoter through Hypertextlink.fontCast, or 0 for an empty
     * list; it is used both as the WebView font size and, as sp, for measuring.
     */
    float mTextSize;

    public MarqueeWebview(Context context) {
        super(context);
        initWebview(this);
    }

    /**
     * 获得当前Group中所有的Promoter中的Text信息, 添加进一个String
     *
     * @return
     */
    String getMarqueeText(List<Promoter> ps) {
        // Each promoter becomes an index-numbered link, and a separator coloured like that entry
        // follows every entry except the last; for two promoters this gives link0, separator,
        // link1.
        StringBuilder sb = new StringBuilder();
        if (ps != null && ps.size() > 0) {

            int len = ps.size();
            for (int i = 0; i < len; i++) {
                final Promoter p = ps.get(i);
                String textColor = p.text_color;
                sb.append(getGroupText(i, p.title, textColor)
                        + ((i < len - 1) ? getDividingLine(textColor) : ""));
            }
        }
        return sb.toString();
    }

    /**
     * 获得当前Group中所有的Promoter中的Text信息, 添加进一个String, 不宣染UI信息
     *
     * @return
     */
    private String getMeasureText(List<Promoter> promoters) {
        // Plain-text twin of getMarqueeText, used only for width measurement; for titles "A" and
        // "B" it yields "A | B".
        StringBuilder measureText = new StringBuilder();
        if (promoters != null && promoters.size() > 0) {
            int len = promoters.size();
            for (int i = 0; i < len; i++) {
                final Promoter p = promoters.get(i);
                measureText.append(p.title + ((i < len - 1) ? divideLine : ""));
            }
        }
        // The trim only removes whitespace at the two ends of the joined string, such as around
        // the first and last titles.
        return measureText.toString().trim();
    }

    /**
     * 根据传入的颜色生成分隔线样式
     *
     * @param textColor
     * @return
     */
    private String getDividingLine(String textColor) {
        return String.format("<span style='color:%s'>%s</span>", escapeHtml(textColor), divideLine);
    }

    private static String escapeHtml(String s) {
        // A null colour or title stays null, and String.format then writes the word null into the
        // HTML.
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * @param index     当前index
     * @param text      当前text
     * @param textColor 当前颜色
     * @return
     */
    private String getGroupText(int index, String text, String textColor) {

        // The index ends up in the href, and shouldOverrideUrlLoading parses it back to find the
        // tapped promoter.
        return String.format(
                "<a href='native://number_%d' style='text-decoration: none;'>"
                        + "<span style='color:%s'>%s</span></a>", index, escapeHtml(textColor),
                escapeHtml(text.trim()));

    }

    int mHeight;
    int mWidth;

    /**
     * Both width and height are kept, but only mWidth is used, to decide between static and
     * scrolling display.
     */
    protected void onSizeChanged(int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // setPromoters loads new promoters itself once the view has a size.
        if (getVisibility() == View.VISIBLE) {
            // With a null or empty list this call hides the view instead of loading anything.
            loadFormatData(this.mPromoters);
        }

    }

    /**
     * 新设置的数据
     *
     * @param promoters
     */
    public void setPromoters(ExchangeDataService mService, List<Promoter> promoters) {

        this.mExService = mService;
        this.mPromoters = promoters;

        // 设置字体大小
        if (null != mPromoters && mPromoters.size() > 0) {

            // Only the first promoter's text_size counts; the other entries' sizes are ignored.
            mTextSize = Hypertextlink.fontCast(mPromoters.get(0).text_size);
        } else {
            mTextSize = 0;
        }

        if (DEBUG) {
            // With nextFloat() = 0.5 the size becomes 10 + 0.5 * 20 = 20.
            float min = 10;
            float max = 30;
            float range = max - min;
            Random rand = new Random();
            float single = rand.nextFloat();
            float mult = single * range;
            mTextSize = min + mult;
        }
        requestLayout();
        // Before the first layout mWidth is 0, so loading waits for onSizeChanged.
        if (mWidth > 0) {
            isReport = false;
            loadFormatData(mPromoters);
        }

    }

    /**
     * 将getGroupText的数据加载到webview里面
     *
     * @param promoters
     */
    private void loadFormatData(final List<Promoter> promoters) {


        if (null == promoters || promoters.size() <= 0) {

            this.setVisibility(View.INVISIBLE);

        } else {

            this.setVisibility(View.VISIBLE);


            // The cast truncates, so 14.7 becomes 14.
            this.getSettings().setDefaultFontSize((int) mTextSize);

            // mTextSize is converted as sp, so the measurement follows the user's font scale; 16
            // sp at a scaled density of 2 gives 32 px.
            int px = (int) spToPixels(getContext(), mTextSize);

            Paint singlePaint = new Paint();
            singlePaint.setTextSize(px);
            // This measures mPromoters, not the promoters argument; the two are the same list in
            // both calls shown.
            String curText = getMeasureText(mPromoters);
            float textSize = singlePaint.measureText(curText);

            // 文字放得下时静态显示, 否则滚动显示
            String mWholeHtml;
            // For example, a 250 px line in a 300 px view is shown statically, while 320 px
            // switches to the marquee with width 110% and height -1.
            if (textSize < mWidth) {
                mWholeHtml =
                        String.format(baseHtml, getMarqueeText(mPromoters));
            } else {
                mWholeHtml =
                        String.format(baseMarqueeHtml, "110%", "-1", getMarqueeText(mPromoters));
            }
            //测试随机切换滚动与静态显示
            if (DEBUG) {
                Random rand = new Random();
                boolean ellipsis = rand.nextBoolean();
                if (ellipsis) {
                    mWholeHtml =
                            String.format(baseMarqueeHtml, "100%", "-1", getMarqueeText(mPromoters));
                } else
                    mWholeHtml =
                            String.format(baseHtml, getMarqueeText(mPromoters));
            }

            String mimeType = "text/html";
            String encoding = "utf-8";
            // Clears the previously shown content before the new HTML is loaded.
            this.clearView();
            this.loadDataWithBaseURL(null, mWholeHtml, mimeType, encoding, null);

            this.requestLayout();
            //发送展示上报
            if (!isReport) {
                sendShowReport();
                isReport = true;
            }

        }

    }

    /**
     * 发送展示上报
     */
    private void sendShowReport() {

        // Passes the whole current list as an array, in display order.
        mExService.reportImpression(mPromoters.toArray(new Promoter[mPromoters.size()]));

    }


    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Uses the SP unit, so the result depends on the display's scaled density, not only on its
     * density.
     */
    public static float spToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dipValue, metrics);
    }


    /**
     * 覆写一些WebView显示控制部分
     *
     * @param webView
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebview(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // 启用js.
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(false);
        webSettings.setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setAppCacheEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The method is looked up by reflection, so if it cannot be found or called, only
                // a warning is logged.
                Method m = WebSettings.class.getDeclaredMethod("setDisplayZoomControls",
                        boolean.class);
                m.setAccessible(true);
                m.invoke(webSettings, false);
            } catch (Exception e) {
                MMLog.w(e, ExchangeConstants.LOG_TAG);
            }
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("native://number_")) {
                    try {
                        String indexString = url.substring("native://number_"
                                .length(), url.length());
                        int index = Integer.parseInt(indexString);
                        Promoter promoter = mPromoters.get(index);
                        DisplayManager.adpter(new AdIterator.PromoterInData(promoter, index), getContext(),
                                mExService, false, index);
                    } catch (Exception e) {

                    }
                }
                return true;
            }

        });
    }

}
