package com.calvobex.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's page view for advert pages; a plain WebView.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		// Only the layout constructor exists, so it is created from XML.
		super(context, attrs);
	}
}
