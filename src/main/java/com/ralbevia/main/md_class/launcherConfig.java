/*
 * Holds launcher settings: page image names, and a dot indicator with its normal and selected
 * drawable names. It also holds a next button with type, image, text, font flags, background,
 * padding, margin and gravities. Setters store values as given and getters return them without
 * checks; pageMaps has no default and stays null until setPageMaps is called.
 */
package com.ralbevia.main.md_class;

import android.view.Gravity;

public class launcherConfig {

	private boolean pagedot;
	private String nomMap;
	private String selMap;
	private String[] pageMaps;

	private boolean isNext;// 是否启用按钮
	
	private int nbtype;// 按钮类型
	private String nextMap;
	private String[] nbText;
	private int[] nbFont;
	private String nbbg;
	private int[] nbpadding;
	private int[] nbmargin;

	private int[] nbGravities;

	public launcherConfig() {
		pagedot = true;
		nomMap = "cu_icon_dot_unselected";
		selMap = "cu_icon_dot_selected";

		isNext = true;
		nbtype = 1;
		nextMap = "";
		nbText = new String[] { "next", "cr_white", "18" };
		// Same four-flag order as sbFont in advpageConfig, so the leading 1 makes the next label
		// bold.
		nbFont = new int[] { 1,0,0,0 };
		nbbg = "cu_ll_bg";
		nbpadding = new int[] { 40, 10, 40, 10 };
		// Left, top, right, bottom order, leaving only a 75 bottom margin.
		nbmargin = new int[] { 0, 0, 0, 75 };
		nbGravities = new int[] { Gravity.CENTER, Gravity.CENTER_HORIZONTAL };
	}

	/**
	 * Enabling and type are set together, so a caller turning the button on must also give its
	 * type.
	 */
	public void setIsNext(boolean isNext, int nbtype) {
		this.isNext = isNext;
		this.nbtype = nbtype;
	}

	public boolean isNext() {
		return isNext;
	}

	public int nbType() {
		return nbtype;
	}

	public void setnbTV(String[] nbText, String nbbg, int[] nbFont, int[] nbpadding, int[] nbmargin, int[] nbGravities) {
		this.nbText = nbText;
		this.nbbg = nbbg;
		this.nbFont = nbFont;
		this.nbpadding = nbpadding;
		this.nbmargin = nbmargin;
		this.nbGravities = nbGravities;
	}

	public String[] nbText() {
		return nbText;
	}

	public String nbBG() {
		return nbbg;
	}

	public int[] nbFont() {
		return nbFont;
	}

	public int[] nbGravities() {
		return nbGravities;
	}

	public int[] nbPadding() {
		return nbpadding;
	}

	public int[] nbMargin() {
		return nbmargin;
	}

	public void setNextMap(String map) {
		nextMap = map;
	}

	public String getNextMap() {
		return nextMap;
	}

	public void setPageMaps(String[] pageMaps) {
		this.pageMaps = pageMaps;
	}

	public String[] getPageMaps() {
		return pageMaps;
	}

	public void setPageDot(boolean pagedot) {
		this.pagedot = pagedot;
	}

	public boolean isPageDot() {
		return pagedot;
	}

	public void setSelMap(String selMap) {
		this.selMap = selMap;
	}

	public String getSelMap() {
		return selMap;
	}

	public void setNomMap(String nomMap) {
		this.nomMap = nomMap;
	}

	public String getNomMap() {
		return nomMap;
	}

}
