/*
 * Shows a full-screen ad whose background bitmap loads on a worker thread, with a countdown label
 * styled from advpageConfig. A one-second Timer counts down only after the loader's handler shows
 * the label and sets runtime to 1. At zero, or when the label is tapped, the timer stops and
 * toNext finishes this page and opens the login or main screen.
 */
package com.ralbevia.main.md_activitis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.R;
import com.ralbevia.main.md_class.advpageConfig;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class cu_advpageActivity extends Activity implements Handler.Callback{

	private LinearLayout ll_view;
	private TextView 	tv_time;
	private advpageConfig	 iadvpageConfig;
	private String 		mapurl;
	private int 		stime=0;
	private Timer 		timer;
	/**
	 * This is 0 until the background load finishes, 1 while counting, and 0 again once navigation
	 * starts, so a tick already queued does nothing.
	 */
	private int 		runtime=0;
	private String[] 	sbText={"cu_tv_skip","cr_white","16"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.cu_act_advpage);
		iadvpageConfig = ((CUApplication)this.getApplication()).getAdvpageConfig();
		mapurl = iadvpageConfig.getAdvMap();
		stime  = iadvpageConfig.sTime();
		sbText = iadvpageConfig.sbText();
		timer= new Timer();
		// The first tick comes after one second, and ticks that arrive before the image loads are
		// ignored while runtime is still 0.
		timer.schedule(task, 1000, 1000);   
		initBtn();
		loadingmap();
	}
	
	
	private void toNext() {
		this.finish();
		// Enter type 1 opens the login class, and any other value opens the main class.
		if(((CUApplication)this.getApplication()).getAppEnterType()==1){
			this.startActivity(new Intent(this.getApplicationContext(), ((CUApplication)this.getApplication()).getLoginCls()));
		}else{
			this.startActivity(new Intent(this.getApplicationContext(), ((CUApplication)this.getApplication()).getMainCls()));
		}		
	}
	
	
	private void initBtn() {
		ll_view=(LinearLayout)findViewById(R.id.cu_ll_view);
		ll_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {			
				Message message = new Message();
				// Tapping the background only calls handleMessage below, which logs and returns,
				// so it does not skip the ad.
				handleMessage(message);
			}
		});
		
		tv_time = (TextView) findViewById(R.id.cu_tv_time);
		tv_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tv_time.setVisibility(View.GONE);
				// Clearing runtime first keeps a tick already queued on the UI thread from calling
				// toNext again.
				runtime=0;
				timer.cancel();
				toNext();
			}
		});
		// The text is the named string, a space, then the seconds, so with stime 5 it ends in "
		// 5".
		tv_time.setText(getString(Function.getResId(this, sbText[0], "string"))+" "+stime);
		tv_time.setTextColor(getResources().getColor(Function.getResId(this, sbText[1], "color")));
		tv_time.setTextSize(Float.parseFloat(sbText[2]));
		tv_time.setBackgroundResource(Function.getResId(this, iadvpageConfig.sbBG(), "drawable"));		

		int[] sbpadding=iadvpageConfig.sbPadding();
		int[] sbmargin=iadvpageConfig.sbMargin();
		
		tv_time.setPadding(Function.dip2px(this, sbpadding[0]), Function.dip2px(this, sbpadding[1]), 
						   Function.dip2px(this, sbpadding[2]), Function.dip2px(this, sbpadding[3]));
		
		//文本对齐方式
		int[] sbGravities = iadvpageConfig.sbGravities();
		tv_time.setGravity(sbGravities[0]);
		//设置文本框在线性布局中的对齐方式
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
		lp.gravity=sbGravities[1];
		lp.leftMargin=Function.dip2px(this, sbmargin[0]);			
		lp.topMargin=Function.dip2px(this,sbmargin[1]);			
		lp.rightMargin=Function.dip2px(this,sbmargin[2]);			
		lp.bottomMargin=Function.dip2px(this,sbmargin[3]);			
		tv_time.setLayoutParams(lp);
		
		// Font flags are [0]==1 bold, [1]==1 skew 0.5 or 2 skew -0.5, [2]==1 underline and [3]==1
		// strike-through, and other values leave the default.
		int[] sbfont=iadvpageConfig.sbFont();
		if(sbfont[0]==1){
			tv_time.getPaint().setFakeBoldText(true);
		}
		
		if(sbfont[1]==1){
			tv_time.getPaint().setTextSkewX(0.5f);
		}else if(sbfont[1]==2){
			tv_time.getPaint().setTextSkewX(-0.5f);
		}
		
		if(sbfont[2]==1){
			tv_time.getPaint().setUnderlineText(true);
		}
		
		if(sbfont[3]==1){
			tv_time.getPaint().setStrikeThruText(true);
		}
		
	}
	

	private void loadingmap() {
		final Handler mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ll_view.setBackgroundDrawable(new BitmapDrawable((Bitmap) msg.obj));
				tv_time.setVisibility(View.VISIBLE);
				// The countdown starts only once the load attempt has finished, even when msg.obj
				// is null.
				runtime=1;
			}
		};
		Thread thread = new Thread() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				Message message;
				Bitmap bitmap = null;		
				// An empty URL or a null cache path leaves bitmap null, but the message is still
				// sent so counting begins.
				if (!mapurl.equals("")) {
					String fileurl;
					fileurl = Function.urlToFileCachePath(cu_advpageActivity.this, mapurl);
					if (fileurl != null) {
						bitmap = Function.getBitmapByPath(cu_advpageActivity.this, fileurl,0,0);
					}
				}
				message = mhandler.obtainMessage(0, bitmap);
				mhandler.sendMessage(message);
			}
		};
		thread.start();
	}
	
	
	@Override
	protected void onDestroy() {
		// a page left by Back does not open the next screen later
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		Log.i("","tag mpurlsss1 = abcdefghijkmn");
		return false;
	}

	
	/**
	 * Runs on the Timer thread and hands each tick to the UI thread, where runtime, stime and
	 * tv_time change. With stime 3 the label shows 2, 1, 0 and then the page moves on, while a
	 * start of 0 or less ends on the first counted tick.
	 */
	TimerTask task = new TimerTask() {
        public void run() {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                	if(runtime!=0){
    					stime=stime-1;
    					tv_time.setText(getString(Function.getResId(cu_advpageActivity.this, sbText[0], "string"))+" "+stime);
    					if (stime<=0) {
    						runtime=0;
    						tv_time.setVisibility(View.GONE);
    						timer.cancel();
    						toNext();
    					}
                	}
                }
            });
        }
    };


}
