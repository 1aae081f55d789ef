package com.ralbevia.main.md_class;

import android.view.Gravity;

/**
 * Default style of a text button: text, colour and font-size names, font flags, background,
 * spacing and compound images.
 */
public class TVBtn {
	private String text = "cu_tv_skip";
	private String textColor = "cr_white";
	private String textSize = "16";
	private boolean fakeBoldText = false;// 仿真字体粗度
	private float textSkewX = 0;// 仿真字体斜度
	private boolean underlineText = false;// 下划线
	private boolean strikeThruText = false;// 中间横线
	private String bgColor = "";// 背景色
	private String bgMap = "cu_ll_bg";// 背景图

	private int paddingLeft = 20;// 左边距
	private int paddingTop = 20;// 上边距
	private int paddingRight = 20;// 右边距
	private int paddingBottom = 20;// 下边距
	private int marginLeft = 20;// 左边距
	private int marginTop = 20;// 上边距
	private int marginRight = 20;// 右边距
	private int marginBottom = 20;// 下边距

	private String drawableLeft = "";// 左方位图
	private String drawableTop = "";// 上方位图
	private String drawableRight = "";// 右方位图
	private String drawableBottom = "";// 下方位图
	private int drawablePadding = 20;// 图片间距

	/**
	 * Same four-value left, top, right, bottom order as the padding in advpageConfig.
	 */
	private int[] sbpadding = { 20, 10, 20, 10 };
	private int[] sbmargin = { 0, 20, 10, 0 };
	private int[] sbGravities = { Gravity.CENTER, Gravity.RIGHT };

}
