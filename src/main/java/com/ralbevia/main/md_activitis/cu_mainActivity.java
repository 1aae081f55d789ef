/*
 * Builds the tab bar from mainConfig in onCreate, then shows the start tab, and each tab click
 * goes through setTabSelection. That method resets every tab to its normal color and icon, hides
 * each added fragment, highlights the chosen tab, and either adds its fragment the first time or
 * shows it again, all in one transaction. Back must be pressed twice within two seconds to leave,
 * which records an exit flag and opens the welcome screen.
 */
package com.ralbevia.main.md_activitis;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.R;
import com.ralbevia.main.SharePreferences;
import com.ralbevia.main.md_class.mainConfig;

/**
 * Bottom tab bar that shows one fragment at a time; tab names, icons, colors, fragments and the
 * start tab come from the app's mainConfig.
 */
public class cu_mainActivity extends Activity implements View.OnClickListener {
	
	private SharePreferences 	isPreferences;
	private FrameLayout			cu_fl_content;
	private LinearLayout 		cu_ll_bar;
	private FragmentManager 	fragmentManager;
	private ImageView 			iv_msg;
	/**
	 * Time of the last Back press that showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long 				exitTime = 0;
	private int 				curpage = 0;
	private Fragment[]			tFragments;
	private TextView[]			tabs;
	/**
	 * A non-null entry marks a tab whose fragment was already added, so later selections show it
	 * instead of adding it again.
	 */
	private String[] 			fgts;
	String[] 					names;
	String[] 					nomMaps;
	String[]					selMaps;
	String 						nomColor;
	String 						selColor;
	int 						selIndex=0;
	/**
	 * The tab that gets the message-icon layout; iv_msg is set only if this index falls within the
	 * tab range.
	 */
	private int 				msgIndex;
	private mainConfig 			imainConfig;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cu_act_main);
		isPreferences = new SharePreferences(this);	
		cu_fl_content=(FrameLayout)findViewById(R.id.cu_fl_content);
		cu_ll_bar=(LinearLayout)findViewById(R.id.cu_ll_bar);
		initViews();
		fragmentManager = getFragmentManager();
		// Must follow getFragmentManager, and curpage was set to the configured start tab in
		// initViews.
		setTabSelection(curpage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		imainConfig = ((CUApplication) this.getApplication()).getMainConfig();
		names = imainConfig.getNames();
		nomMaps		= imainConfig.getNomMaps();
		selMaps		= imainConfig.getSelMaps();
		nomColor 	= imainConfig.getNomColor();
		selColor 	= imainConfig.getSelColor();
		selIndex 	= imainConfig.getSelIndex();
		msgIndex 	= imainConfig.getMsgIndex();
		tFragments  = imainConfig.getFragments();
		curpage = selIndex;
		LayoutInflater mflater = LayoutInflater.from(this);
		// names, nomMaps, selMaps and tFragments are read by the same index, so each needs at
		// least len entries.
		int len = names.length;
		tabs = new TextView[len];
		fgts = new String[len];
		for (int i = 0; i < len; i++) {
			View mView;
			final int ti = i;
			// Only the tab at msgIndex gets the layout with a message icon, and tapping that tab
			// hides the icon.
			if (i == msgIndex) {
				mView = mflater.inflate(R.layout.cu_relativelayout, null);
				tabs[i] = (TextView) mView.findViewById(R.id.cu_tv_main_id);
				iv_msg = (ImageView) mView.findViewById(R.id.cu_iv_msg_id);
			} else {
				mView = mflater.inflate(R.layout.cu_textview, null);
				tabs[i] = (TextView) mView.findViewById(R.id.cu_tv_main_id);
			}
			
			tabs[i].setText(getString(Function.getResId(this, names[i], "string")));
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ti == msgIndex) {
						iv_msg.setVisibility(View.GONE);
					}
					curpage = ti;
					setTabSelection(ti);
				}
			});
			// Each tab gets weight 1, so the bar's space is split evenly among the tabs.
			mView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			cu_ll_bar.addView(mView);
		}
	}
	

	/**
	 * For example, first selecting tab 2 adds tFragments[2] and sets fgts[2] to "2", and selecting
	 * tab 0 later hides fragment 2 and adds or shows fragment 0.
	 */
	private void setTabSelection(int index) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		tabs[index].setTextColor(getResources().getColor(Function.getResId(this, selColor, "color")));		
		tabs[index].setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(Function.getResId(this, selMaps[index], "drawable")), null, null);
		if (fgts[index] == null) {
			fgts[index] = "" + index;
			transaction.add(R.id.cu_fl_content, tFragments[index]);
		} else {
			transaction.show(tFragments[index]);
		}
		transaction.commit();
	}

	/**
	 * tabIndex walks alongside the loop so each tab gets its own normal icon from nomMaps.
	 */
	private void clearSelection() {
		int tabIndex=0;
		for (TextView tab : tabs) {
			tab.setTextColor(getResources().getColor(Function.getResId(this, nomColor, "color")));
			tab.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(Function.getResId(this, nomMaps[tabIndex], "drawable")), null, null);
			tabIndex++;
		}
	}
	
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}

	};


	private void hideFragments(FragmentTransaction transaction) {
		for (Fragment tFragment : tFragments) {
			// Skips null entries and fragments not yet added to this activity.
			if (tFragment != null && tFragment.isAdded()) {
				transaction.hide(tFragment);
			}
		}
	}


	@Override
	public void onClick(View arg0) {
		
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_DOWN){
			// For example, a press at 10000 ms shows the toast, another at 11500 ms is within 2000
			// ms and exits, but one at 12500 ms shows the toast again.
			if((System.currentTimeMillis() - exitTime) > 2000){
				Function.toastMsg(this.getApplicationContext(), cu_mainActivity.this.getString(R.string.cu_app_exit));
				exitTime = System.currentTimeMillis();
			}else{
				// Records the exit in preferences before finishing and opening the welcome screen
				// with CLEAR_TOP.
				isPreferences.updateSp("cu_app_exit", true);
				finish();
				this.startActivity(new Intent(this, cu_welcomeActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			return true;
		}
		else
			return super.onKeyDown(keyCode,event);
	}
	
	
}
