package com.taobao.newxp;

/**
 * One ad, as the ad server sends it.
 */
public class Promoter {

	public String id;
	public int display_type;
	public String title;
	public String url;
	// A size name such as "小四" or a point value such as "14".
	public String text_size;
	// A colour that Color.parseColor reads, such as "#FF0000".
	public String text_color;
}
