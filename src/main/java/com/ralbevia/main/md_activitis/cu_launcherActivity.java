/*
 * Shows a swipeable set of full-screen pages, one per drawable name from launcherConfig, with an
 * optional dot indicator that follows the selected page. Only the last page can carry a next
 * control, and only when the launching intent has an act_from extra and the config enables it; the
 * control is an image when nbType is 0 and styled text otherwise. The next control and Back (when
 * act_from is set) both call toNext, which finishes this page and opens the login or main screen;
 * without act_from, Back just closes the page.
 */
package com.ralbevia.main.md_activitis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.R;
import com.ralbevia.main.SharePreferences;
import com.ralbevia.main.md_class.PageIndicatorView;
import com.ralbevia.main.md_class.launcherConfig;

import java.util.ArrayList;
import java.util.List;

public class cu_launcherActivity extends Activity {

	private ViewPager 			vp_main;
	private PageIndicatorView 	pv_map_list;		
	private List<View> 			listViews;
	private SharePreferences 	isPreferences;
	/**
	 * This is non-null only when the intent has an act_from extra, and it decides whether the next
	 * control is shown and what Back does.
	 */
	private String				act_from;
	private launcherConfig 		ilauncherConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cu_act_launcher);
		
		isPreferences = new SharePreferences(this);
		Log.i("", "tag cu_lancher");
		
		ilauncherConfig = ((CUApplication)this.getApplication()).getLauncherClsConfig();
				
		// With no extras, getExtras() returns null and the resulting exception is caught, leaving
		// act_from null.
		try {
			act_from =this.getIntent().getExtras().getString("act_from");
		} catch (Exception e) {
		}
		
        vp_main = (ViewPager) findViewById(R.id.cu_vp_main);
        listViews = new ArrayList<View>();
        LayoutInflater mInflater = getLayoutInflater();
        String[] pageMaps=ilauncherConfig.getPageMaps();
        int len=pageMaps.length;
        for(int i=0;i<len;i++){
        	View v;
        	// The last page uses a separate layout and is the only one passed to initNext, so with
        	// three names pages 0 and 1 are plain and page 2 may get the control. An empty name
        	// list builds no pages.
        	if(i==len-1){
        		v=mInflater.inflate(R.layout.cu_img_view2, null);
        		((LinearLayout)v.findViewById(R.id.cu_ll_view)).setBackgroundResource(Function.getResId(this, pageMaps[i], "drawable"));
        		initNext(v);
        	}else{
        		v=mInflater.inflate(R.layout.cu_img_view, null);
        		((LinearLayout)v.findViewById(R.id.cu_ll_view)).setBackgroundResource(Function.getResId(this, pageMaps[i], "drawable"));
        	}
        	listViews.add(v);
        }
        
        vp_main.setAdapter(new MyPagerAdapter(listViews));
        vp_main.setCurrentItem(0);
        
        pv_map_list=(PageIndicatorView)findViewById(R.id.cu_pv_map_list);
        pv_map_list.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // The indicator gets one dot per page and starts on the first; when disabled it stays
        // INVISIBLE and still takes its space.
        if(ilauncherConfig.isPageDot()){
	        pv_map_list.setVisibility(View.VISIBLE);
	        pv_map_list.setTotalPage(len);
	        pv_map_list.setCurrentPage(0);
        }else{
        	pv_map_list.setVisibility(View.INVISIBLE);
        }
        
        
        vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Checked again so a hidden indicator is not updated on swipes.
				if(ilauncherConfig.isPageDot()){
					pv_map_list.setCurrentPage(arg0);
				}
			}		
		});
	}
	
	
	private void initNext(View v){
		if(act_from!=null){
			if(ilauncherConfig.isNext()){
				// nbType 0 shows the image button, and any other value shows the text button
				// styled below.
				if(ilauncherConfig.nbType()==0){
					((ImageView) v.findViewById(R.id.cu_iv_tonext)).setImageResource(Function.getResId(this, ilauncherConfig.getNextMap(), "drawable"));
					((ImageView) v.findViewById(R.id.cu_iv_tonext)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							toNext();
						}
					});
					((ImageView) v.findViewById(R.id.cu_iv_tonext)).setVisibility(View.VISIBLE);
				}else{
					// Ordered as {string name, color name, text size}, and the size must parse as
					// a float.
					String[] nbtext=ilauncherConfig.nbText();
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setText(getString(Function.getResId(this, nbtext[0], "string")));
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setTextColor(getResources().getColor(Function.getResId(this, nbtext[1], "color")));
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setTextSize(Float.parseFloat(nbtext[2]));
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setBackgroundResource(Function.getResId(this, ilauncherConfig.nbBG(), "drawable"));		
					
					// Both arrays are left, top, right, bottom in dp, converted to pixels by
					// dip2px.
					int[] nbpadding=ilauncherConfig.nbPadding();
					int[] nbmargin=ilauncherConfig.nbMargin();
					
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setPadding(Function.dip2px(this, nbpadding[0]), Function.dip2px(this, nbpadding[1]), 
								       Function.dip2px(this, nbpadding[2]), Function.dip2px(this, nbpadding[3]));
					
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							toNext();
						}
					});
					
					//文本对齐方式
					int[] nbGravities = ilauncherConfig.nbGravities();
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setGravity(nbGravities[0]);
					//设置文本框在线性布局中的对齐方式
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
					// nbGravities[0] sets the text gravity inside the view and nbGravities[1] sets the
					// view's gravity inside its parent.
					lp.gravity=nbGravities[1];
					lp.leftMargin=Function.dip2px(this, nbmargin[0]);			
					lp.topMargin=Function.dip2px(this,nbmargin[1]);			
					lp.rightMargin=Function.dip2px(this,nbmargin[2]);			
					lp.bottomMargin=Function.dip2px(this,nbmargin[3]);	
					((TextView) v.findViewById(R.id.cu_tv_tonext)).setLayoutParams(lp);
					
					// Flags are [0]==1 bold, [1]==1 skew 0.5 or 2 skew -0.5, [2]==1 underline and
					// [3]==1 strike-through.
					int[] nbfont=ilauncherConfig.nbFont();
					if(nbfont[0]==1){
						((TextView) v.findViewById(R.id.cu_tv_tonext)).getPaint().setFakeBoldText(true);
					}
					if(nbfont[1]==1){
						((TextView) v.findViewById(R.id.cu_tv_tonext)).getPaint().setTextSkewX(0.5f);
					}else if(nbfont[1]==2){
						((TextView) v.findViewById(R.id.cu_tv_tonext)).getPaint().setTextSkewX(-0.5f);
					}
					if(nbfont[2]==1){
						((TextView) v.findViewById(R.id.cu_tv_tonext)).getPaint().setUnderlineText(true);
					}
					if(nbfont[3]==1){
						((TextView) v.findViewById(R.id.cu_tv_tonext)).getPaint().setStrikeThruText(true);
					}
				}
			}
		}
	}
	
	/**
	 * Enter type 1 opens the login class, and any other value opens the main class.
	 */
	private void toNext() {
		this.finish();
		if(((CUApplication)this.getApplication()).getAppEnterType()==1){
			this.startActivity(new Intent(this.getApplicationContext(), ((CUApplication)this.getApplication()).getLoginCls()));
		}else{
			this.startActivity(new Intent(this.getApplicationContext(), ((CUApplication)this.getApplication()).getMainCls()));
		}		
	}
	
	@Override
	protected void onDestroy() {
		// Asks the VM to run garbage collection as the page and its full-screen backgrounds are
		// torn down.
		System.gc();
		super.onDestroy();
	}
	

    /**
     * Pager over a fixed list of prebuilt views, where listcnt is the size captured at
     * construction.
     */
    public class MyPagerAdapter extends PagerAdapter{
    	public  List<View> mListViews;
    	private int listcnt=0;
    	public MyPagerAdapter(List<View> mListViews){
    		this.mListViews = mListViews;
    		listcnt=mListViews.size();
    	}

    	/**
    	 * Detaches the view for this position; the view stays in the list and is re-added by
    	 * instantiateItem.
    	 */
    	@Override
    	public void destroyItem(View container, int position, Object object) {
    		((ViewPager)container).removeView(mListViews.get(position));
    	}

    	@Override
    	public void finishUpdate(View container) {
    		
    	}

    	@Override
    	public int getCount() {
    		return mListViews.size();
    	}

    	@Override
    	public Object instantiateItem(View container, int position) {
    		
    		// With the list unchanged, getCount equals listcnt, so position is always below it and
    		// position%listcnt is position itself; for 3 pages, position 2 adds and returns view
    		// 2.
    		if(position<listcnt){
    			((ViewPager) container).addView(mListViews.get(position%listcnt), 0);  
    		}
    		return  mListViews.get(position%listcnt);  
    	}

    	@Override
    	public boolean isViewFromObject(View arg0, Object arg1) {
    		// instantiateItem returns the page view itself, so the key matches by identity.
    		return arg0==arg1;
    	}

    	@Override
    	public void restoreState(Parcelable arg0, ClassLoader arg1) {
    	}

    	@Override
    	public Parcelable saveState() {
    		// No pager state is saved, so the page set comes only from the config read in
    		// onCreate.
    		return null;
    	}

    	@Override
    	public void startUpdate(View container) {
    	}
	}




	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Consumes Back: without act_from the page just closes, and otherwise it moves on as the
		// next control would.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_DOWN){
			if(act_from==null){
				this.finish();
			}else{
				toNext();
			}
			return true;
		}
		else
			return super.onKeyDown(keyCode,event);
	}
	
	
	
}
