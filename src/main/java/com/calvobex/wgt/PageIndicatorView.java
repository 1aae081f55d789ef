package com.calvobex.wgt;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home banner's page dots: the library's dot row.
 */
public class PageIndicatorView extends com.ralbevia.main.md_class.PageIndicatorView {

	public PageIndicatorView(Context context, AttributeSet attrs) {
		// Adds nothing; layouts name it under this package.
		super(context, attrs);
	}
}
