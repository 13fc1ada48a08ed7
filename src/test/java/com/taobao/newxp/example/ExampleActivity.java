package com.taobao.newxp.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.taobao.newxp.controller.ExchangeDataService;
import com.taobao.newxp.view.text.Hypertextlink;
import com.telnenor.mobile.sdk.config.ExchangeConstants;

/**
 * The library's example: what an app does to show the text ads of one slot. The intent's extra
 * SERVER names the ad server.
 */
public class ExampleActivity extends Activity {

	public static final String SERVER = "server";
	public LinearLayout layout;
	public Hypertextlink textLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExchangeConstants.SERVER_URL = getIntent().getStringExtra(SERVER);
		layout = new LinearLayout(this);
		setContentView(layout);
		// Font size 0: each ad's own size name is used.
		textLink = new Hypertextlink(this, layout, 0, new ExchangeDataService("example-slot"));
	}
}
