/*
 * Shows a dialog with a title and a rotating image that animates only while the dialog is visible.
 * onCreate loads and starts the animation, later show calls restart it, and dismiss clears it.
 */
package com.ralbevia.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog{
	private Context mContext;
	private String mTitle;
	private Animation operatingAnim;
	
	public LoadingDialog(Context context, String title) {
		super(context, R.style.cu_iDialog);
		this.mContext = context;
		this.mTitle = title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cu_loading_dialog);
		((TextView) findViewById(R.id.cu_tv_title)).setText(mTitle);
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.cu_loading_xz);
		LinearInterpolator lin = new LinearInterpolator(); 
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			((ImageView) findViewById(R.id.cu_iv_loading)).startAnimation(operatingAnim);
		}
	}
	
	@Override
	public void show() {
		// On the first show, onCreate has not run yet, so operatingAnim is still null and onCreate
		// starts the animation instead.
		if (operatingAnim != null) {
			((ImageView) findViewById(R.id.cu_iv_loading)).startAnimation(operatingAnim);
		}
		super.show();
	}
	
	@Override
	public void dismiss() {
		((ImageView) findViewById(R.id.cu_iv_loading)).clearAnimation();
		super.dismiss();
	}
}
