/*
 * Gives defaults for a settings screen: head and body colors, a head button label with its left
 * drawable name, and a head title. It also sets the five bbex values and a skip button styled like
 * the ad page one. Only the constructor is present, so these values are fixed once the object is
 * built.
 */
package com.ralbevia.main.md_class;

import android.view.Gravity;

public class settingsConfig {
	/**
	 * hbText(tvid,tvcolor,tvfontsize,drawableleftmap),hbFont(isrankbo 1代表加粗，
	 * 0代表不加粗,isskew,isunderline, isstrikethruline),hb背景色，hbpadding（左上右下）padding
	 */
	private String head_color;
	private String body_color;

	private String[] hbText;
	private int[] hbFont;
	private int[] hbpadding;
	/**
	 * htText(tvid,tvcolor,tvfontsize);htFont(isrankbo 1代表加粗，
	 * 0代表不加粗,isskew,isunderline, isstrikethruline);htpadding（左上右下）padding
	 */
	private String[] htText;
	private int[] htFont;
	private int[] htpadding;
	private int[] bbex;
	/**
	 * sbText(tvid,tvcolor,tvfontsize),sbFont(isrankbo 1代表加粗，0代表不加粗,isskew,isunderline,
	 * isstrikethruline),tv背景图片，sbpadding（左上右下）padding，sbmargin(左上右下)外边距
	 */
	private String[] sbText;
	private int[] sbFont;
	private String sbbg;
	private int[] sbpadding;
	private int[] sbmargin;
	private int[] sbGravities;

	/**
	 * Colors start empty; every font array uses the bold, skew, underline, strike-through flag
	 * order, and only the title's is bold.
	 */
	public settingsConfig() {
		head_color = "";
		body_color = "";
		hbText = new String[] { "cu_tv_next", "cr_white", "16", "icon_left" };// index 3代表drawable的图片名
		hbFont = new int[] { 0,0,0,0 };
		hbpadding = new int[] { 10, 5, 20, 5 };

		htText = new String[] { "cu_tv_next", "cr_white", "16" };
		htFont = new int[] { 1,0,0,0 };
		// Padding of 13 above and below the title, none at the sides.
		htpadding = new int[] { 0, 13, 0, 13 };

		bbex = new int[] { 1, 1, 1, 1, 1 };

		sbText = new String[] { "cu_tv_skip", "cr_white", "16" };
		sbFont = new int[] { 0,0,0,0 };
		sbbg = "cu_ll_bg";
		sbpadding = new int[] { 20, 10, 20, 10 };
		sbmargin = new int[] { 0, 20, 10, 0 };
		// The same as the ad page skip button.
		sbGravities = new int[] { Gravity.CENTER, Gravity.RIGHT };
	}
}
