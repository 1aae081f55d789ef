/*
 * Holds the ad page settings: image address, ad type, countdown seconds and the skip button's
 * text, font flags, background, padding, margin and gravities. The welcome screen writes the image
 * address, and for type 1 also the countdown. The other values keep the constructor defaults until
 * setsbTV replaces them.
 */
package com.ralbevia.main.md_class;

import android.view.Gravity;

public class advpageConfig {

	private String advMap;
	private int sType;
	private int sTime;
	private String[] sbText;
	private int[] sbFont;
	private String sbbg;
	private int[] sbpadding;
	private int[] sbmargin;
	private int[] sbGravities;

	public advpageConfig() {
		advMap = "";
		sType = 0;
		// Five seconds stays in force unless the type is 1 and the server reply supplies a time.
		sTime = 5;
		sbText = new String[] { "cu_tv_skip", "cr_white", "16" };
		sbFont = new int[] { 0, 0, 0, 0 };
		sbbg = "cu_ll_bg";
		sbpadding = new int[] { 20, 10, 20, 10 };
		sbmargin = new int[] { 0, 20, 10, 0 };
		sbGravities = new int[] { Gravity.CENTER, Gravity.RIGHT };
	}
	/**
	 * map的广告图
	 */
	public void setAdvMap(String map) {
		advMap = map;
	}

	public String getAdvMap() {
		return advMap;
	}
	/**
	 * 广告类型
	 */
	public void setType(int type) {
		sType = type;
	}

	public int sType() {
		return sType;
	}
	/**
	 * 倒计时时间
	 */
	public void setTime(int time) {
		sTime = time;
	}

	public int sTime() {
		return sTime;
	}
	/**
	 * sbText(tvid,tvcolor,tvfontsize),
	 * sbFont(isrankbo 1代表加粗，0代表不加粗,isskew,isunderline,
	 * isstrikethruline),tv背景图片，sbpadding（左上右下）padding，sbmargin(左上右下)外边距
	 */
	public void setsbTV(String[] sbText, String sbbg, int[] sbFont, int[] sbpadding, int[] sbmargin, int[] sbGravities) {
		this.sbText = sbText;
		this.sbbg = sbbg;
		this.sbFont = sbFont;
		this.sbpadding = sbpadding;
		this.sbmargin = sbmargin;
		this.sbGravities = sbGravities;
	}

	public int[] sbFont() {
		return sbFont;
	}

	public String[] sbText() {
		return sbText;
	}

	public String sbBG() {
		return sbbg;
	}

	public int[] sbGravities() {
		return sbGravities;
	}

	public int[] sbPadding() {
		return sbpadding;
	}

	public int[] sbMargin() {
		return sbmargin;
	}

}
