/*
 * Shows one item chosen by the dk_id intent extra. onCreate binds the views and sets up the
 * WebView, then getData starts GetDesTask, which posts dk_id with the stored mid and mtoken to
 * "dc_knowledg_des". The task parses the JSON reply off the main thread and then fills the title,
 * time, counters and an HTML body rendered in the WebView. Tapping ll_zan posts to "dk_upvote"
 * through DianZanTask and flips z_state and z_cnt locally on success. ll_share opens a bottom
 * dialog that passes share_title and share_url, filled by GetDesTask, to WechatShare.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.share.WechatShare;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class knowledgDesActivity extends Activity implements View.OnClickListener{
	private TextView tv_title,tv_back,tv_ctitle;
	private WebView mWebView;
	private LinearLayout ll_content,ll_share,ll_zan;
	private GetDesTask iGetDesTask;
	private DianZanTask iDianZanTask;
	private ImageView iv_zan;
	private TextView  tv_share,tv_time,tv_zan;
	private SharePreferences isPreferences;
	private Dialog shareDialog;
	/**
	 * Read once from the launching intent, sent by both tasks, and saved under "kn_id" before each
	 * share.
	 */
	private String dk_id = "";
	private String TAG = "knowledgDes";
	/**
	 * Loaded from up_state. "0" selects icon_un_zan and any other value selects icon_zan;
	 * DianZanTask flips it between "0" and "1".
	 */
	private String z_state = "0";
	/**
	 * Count shown in tv_zan. It is loaded from dk_upvote, changed by one on each successful
	 * DianZanTask, and kept at zero or above.
	 */
	private int z_cnt =0;
	private WechatShare mWechatShare;
 
	
	/**
	 * Written on GetDesTask's background thread and read when sharing. Both stay empty until a
	 * load succeeds.
	 */
	private String share_title = "";
	private String share_url = "";
	private TextView tv_next;
	ScrollView sc_view ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.knowledg_des);
		isPreferences = new SharePreferences(this);
		// The launching intent must carry extras; getExtras() is called on them directly.
		dk_id = this.getIntent().getExtras().getString("dk_id"); 
		
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_knowledg_des));
		
		tv_ctitle = (TextView) findViewById(R.id.tv_ctitle);
		tv_zan = (TextView) findViewById(R.id.tv_zan);
		tv_share = (TextView) findViewById(R.id.tv_share);
		
		tv_time = (TextView) findViewById(R.id.tv_time);
		
		iv_zan =  (ImageView) findViewById(R.id.iv_zan);
		
		mWebView = (WebView) findViewById(R.id.wv_context);
		initWeb();
	

		ll_zan= (LinearLayout) findViewById(R.id.ll_zan);
		ll_zan.setOnClickListener(this);
		ll_share= (LinearLayout) findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
		
		tv_next = (TextView) findViewById(R.id.tv_next);
		tv_next.setVisibility(View.GONE);
		tv_next.setText("回到顶部");
		tv_next.setOnClickListener(this);
		sc_view = (ScrollView) findViewById(R.id.sc_view);
		// Runs after every view is found, because GetDesTask's onPostExecute writes to these
		// views.
		getData();
	}

	
	

	  @Override  
	  protected void onResume() {  
	      super.onResume();  
	      MobclickAgent.onResume(this);
	  }  

	  @Override  
	  public void onPause() {  
	      super.onPause();     	        
	      MobclickAgent.onPause(this);
	  }  
	
	/**
	 * Without a network it only shows a toast and does not retry. The null check keeps a second
	 * GetDesTask from starting while one runs; onPostExecute clears the field.
	 */
	public void getData(){
		if (comFunction.isWiFi_3G(this) == false) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this,0);
		} else {
			if (iGetDesTask == null) {
				iGetDesTask = new GetDesTask();
				iGetDesTask.execute();
			}

		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_back:
				knowledgDesActivity.this.finish();
				break;
			
			case R.id.tv_next://回到顶部
				// Scrolls sc_view back to its top edge.
				sc_view.fullScroll(ScrollView.FOCUS_UP);
				break;
				
			case R.id.ll_zan:				
				
				//已登录则点赞，否则跳转登录
		 		if(isPreferences.getSp().getString("mtoken", "").equals("") == false){
		 			dianzan();
			 	}else{
			 		Intent toLogin = new Intent(this,loginActivity.class);
					startActivity(toLogin);
			 	}				
				
				break;
				
			case R.id.ll_share://分享
				shareShow();
				break;
			default:
				break;
		}
	}

	

	/**
	 * JavaScript is on and caching is off, so each load fetches fresh resources. Zoom is disabled
	 * and content is laid out in a single column.
	 */
	private void initWeb() {  
		
	        WebSettings ws = mWebView.getSettings();  
	        
	        ws.setBlockNetworkImage(false);//设置是否不从网络加载图片  
	        
	    	ws.setJavaScriptEnabled(true);
	    	
	    	ws.setAllowFileAccess(true);
	    	
	    	ws.setBuiltInZoomControls(false);
	    	
	    	ws.setSupportZoom(false);
	    	
	    	//设置适应Html页面的一种显示方式，可能的值为NARROW_COLUMNS，SINGLE_COLUMN,NORMAL  
	    	ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    	//设置网页解码的默认编码  
	    	ws.setDefaultTextEncodingName("utf-8");  	 
	    	ws.setAppCacheEnabled(false);
	    	ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    	//是否自动加载图片。 
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		 ws.setLoadsImagesAutomatically(true);
			} else {
				 ws.setLoadsImagesAutomatically(false);
			}
	    
	    	
	    	// Removes any JavaScript interface registered under this name, so page scripts cannot
	    	// reach it.
	    	mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
	    	mWebView.setAnimationCacheEnabled(true); //启用动画缓存  
	    	mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //设置滚动条风格  
	    	
	    	WebViewClientDemo webViewClient= new WebViewClientDemo() ;  
	        mWebView.setWebViewClient( webViewClient);  
	        WebViewChromeClientDemo webChromeClient=new WebViewChromeClientDemo();  
	        mWebView.setWebChromeClient(webChromeClient);
	    } 
	 /**
	  * Mirrors getData: a connectivity check, then at most one DianZanTask at a time, with the
	  * field cleared in its onPostExecute.
	  */
	 public void dianzan(){
			if (comFunction.isWiFi_3G(this) == false) {
				comFunction.toastMsg(getString(R.string.err_not_netlink), this,0);
			} else {
				if (iDianZanTask == null) {
					iDianZanTask = new DianZanTask();
					iDianZanTask.execute();
				}

			}
		}
	 
		
		/**
		 * Each override either does nothing or falls through to the default WebChromeClient
		 * handling, so title and progress updates are ignored.
		 */
		private class WebViewChromeClientDemo extends WebChromeClient {
			@Override
			public void onReceivedTitle(WebView view, String title) {
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
		}
	 

	
	
	private class WebViewClientDemo extends WebViewClient {  
	  @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	      // Returning true tells the WebView the app handled the URL. Since nothing else is done,
	      // tapped links leave the loaded content in place.
	      return true;  
	    }  
	  @Override  
	    public void onPageFinished(WebView view, String url) {  
		  // Only changes anything on pre-KITKAT devices. Once set to true it stays true for later
		  // loads.
		  if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
			  mWebView.getSettings().setLoadsImagesAutomatically(true);
		   }		 
		
	    	super.onPageFinished(view, url);  
	   
	    }  
	}  	

	 /**
	  * Fields set in doInBackground are read in onPostExecute, which AsyncTask runs after it. A
	  * null errorString there means success.
	  */
	 private class GetDesTask extends AsyncTask<String, Void, String> {
	        final ProgressDialog pd = new ProgressDialog(knowledgDesActivity.this);
	        String errorString;
	        JSONObject jobj = null;
	        int errcode = 0;
	        List<NameValuePair> paramsList;
	        	
	        String title ;
	    	String content ;
	    	String time ;
	    	String dk_share ;
	    	

	        @Override
	        protected void onPreExecute() {
	            pd.setIndeterminate(true);
	            pd.setMessage(getString(R.string.tv_data_loading));
	            pd.setCancelable(true);
	            pd.show();
	            // Reset so a leftover value cannot turn a new success into an error.
	            errorString = null;
        		paramsList = new ArrayList<NameValuePair>();
	       /* 设置参数*/
        		paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
				paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));	
				paramsList.add(new BasicNameValuePair("dk_id", dk_id+""));	
				
				
				
	        }

	        @Override
	        protected String doInBackground(String... params) {
	        	 String requery;
	        	
	        	 // Posts the action name with paramsList. A literal reply of "601" becomes
	        	 // errorString "601", which is then shown as the toast text.
	        	 requery= httpUtil.queryStringForPost("dc_knowledg_des",paramsList);
	        	 
	        	Log.i("", "tag re===="+requery);
	    		if (requery.equals("601")) {
	    			errorString = "601";
	    			return null;
	    		}
	    		try {
	    			jobj = new JSONObject(requery);

	    			// A state of 0 marks an error. errorString starts as "err", a known code swaps
	    			// in its localized message, and errcode goes to toastMsg.
	    			if (jobj.getInt("state")==0) {
	    				errcode = jobj.getInt("code");
	    				errorString = "err";
						if (jobj.getInt("code")==201) {
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code")==130) {
							errorString = getString(R.string.err_130);
						}
						if (jobj.getInt("code")==102) {
							errorString = getString(R.string.err_102);
						}
						if (jobj.getInt("code")==350) {
							errorString = getString(R.string.err_350);
						}
						if (jobj.getInt("code")==250) {
							errorString = getString(R.string.err_250);
						}

	    			} else {
	    				// The data field holds nested JSON as a string, so it is parsed a second
	    				// time.
	    				jobj = new JSONObject(jobj.getString("data"));

	    				// replace removes each occurrence of the text null. A JSON null that
	    				// getString returns as "null" therefore becomes "".
	    				title = jobj.getString("dk_title").toString().replace("null", "");    				
	    				content = jobj.getString("dk_content").toString().replace("null", "");    				
	    				
	    				time = jobj.getString("dk_addtime").toString().replace("null", "");
	    				// If parseInt throws, the catch below only logs it. Fields read before
	    				// this line keep their values and errorString stays null, so onPostExecute
	    				// still renders.
	    				z_cnt = Integer.parseInt(jobj.getString("dk_upvote").toString().replace("null", ""));
	    				z_state = jobj.getString("up_state").toString().replace("null", "");
	    				dk_share = jobj.getString("dk_share").toString().replace("null", "");	    				
	    				share_title = jobj.getString("dk_title").toString().replace("null", "");	    				
	    				share_url = jobj.getString("share_url").toString().replace("null", "");	    				
	    				
	    			}
	    			
	    		} catch (Exception e) {
	    			Log.i("", "tag re===="+e.getMessage());
	    		}
	    		return null;

	        }

	        @Override
	        protected void onPostExecute(String result) {
	        	// Cleared first so getData can start a new task even if rendering throws.
	        	iGetDesTask = null;

	        	try{
	        		pd.dismiss();
	        		if (errorString == null) {

	        			tv_ctitle.setText(title);
	        			tv_time.setText(time);
	        			//取出html进行处理，图片宽度设为100%

	        			Document doc_Dis = Jsoup.parse(content);
	        			
	        			Elements ele_Img = doc_Dis.getElementsByTag("img");
	        			
	        			
	        			// Each img gets style "width:100%", replacing any style it had, so images
	        			// scale to the WebView width.
	        			if (ele_Img.size()!=0) {
	        				for(Element element:ele_Img){
	        					element.attr("style", "width:" + "100%");
	        				}
						}

	        		    String newHtmlContent = doc_Dis.toString();
	        		    //加载html
		        		mWebView.loadDataWithBaseURL(null,"<html><body>"+newHtmlContent+"</body></html>", "text/html", "UTF-8", null);

		        		
		        		// Shows the label followed by the count in brackets, e.g. "(3)" after the
		        		// tv_dianzan string.
		        		tv_zan.setText(getString(R.string.tv_dianzan)+"("+z_cnt+")");		        		
		        		if(z_state.equals("0")){
		        			iv_zan.setImageDrawable(getResources().getDrawable(R.drawable.icon_un_zan));
		        		}else{
		        			iv_zan.setImageDrawable(getResources().getDrawable(R.drawable.icon_zan));
		        		}
		        		tv_share.setText(getString(R.string.tv_share)+"("+dk_share+")");
		        		ll_content.setVisibility(View.VISIBLE);
	        		} else {
						comFunction.toastMsg(errorString, knowledgDesActivity.this, errcode);
						// Reset so a stale message does not stay on the task object.
						errorString=null;
						
					}
	        	}catch(Exception e){}
	        }

	    }
	 /**
	  * Sends dk_id to "dk_upvote". On success it flips z_state and z_cnt locally rather than
	  * reading them back from the reply.
	  */
	 private class DianZanTask extends AsyncTask<String, Void, String> {
        final ProgressDialog pd = new ProgressDialog(knowledgDesActivity.this);
        String errorString;
        JSONObject jobj = null;
        int errcode = 0;
        List<NameValuePair> paramsList;
	    	

      

		@Override
        protected void onPreExecute() {
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.tv_data_uping));
            pd.setCancelable(true);
            pd.show();
            errorString = null;
    		paramsList = new ArrayList<NameValuePair>();
       /* 设置参数*/
    		paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));	
			// Unlike GetDesTask, dk_id is passed without string concatenation.
			paramsList.add(new BasicNameValuePair("dk_id", dk_id));	
            
        }

        @Override
        protected String doInBackground(String... params) {
       
        	 String requery;
        	 requery= httpUtil.queryStringForPost("dk_upvote",paramsList);
    		if (requery.equals("601")) {
    			errorString = "601";
    			
    		}else {
    			try {
    				jobj = new JSONObject(requery);
    				// A state of 0, or a response that fails to parse, sets an error. Any other
    				// state leaves errorString null, and the like is then toggled locally.
    				if (jobj.getInt("state")==0) {
    					errcode = jobj.getInt("code");
    					errorString = "err";
    					if (jobj.getInt("code")==201) {
    						errorString = getString(R.string.err_201);
    					}
    					if (jobj.getInt("code")==130) {
    						errorString = getString(R.string.err_130);
    					}
    					if (jobj.getInt("code")==102) {
    						errorString = getString(R.string.err_102);
    					}
    					if (jobj.getInt("code")==350) {
    						errorString = getString(R.string.err_350);
    					}
    					if (jobj.getInt("code")==250) {
    						errorString = getString(R.string.err_250);
    					}
    					
    				} 
    				}catch (Exception e) {
    					// Here a reply that cannot be parsed becomes the err_300 message instead
    					// of being ignored.
    					errorString = getString(R.string.err_300);
    			}
    		}
    		return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	try{
        		iDianZanTask = null;
        		// The dialog is cancelable, so the user may already have dismissed it with Back.
        		if (pd.isShowing()) {
        			pd.dismiss();
				}        		
        		if (errorString == null) {
        			// Example: z_state "0" with z_cnt 4 becomes "1" with 5; a second success
        			// returns it to "0" with 4.
        			if (z_state.equals("0")) {
    					z_state = "1";
    					z_cnt = z_cnt+1;
	        			iv_zan.setImageDrawable(getResources().getDrawable(R.drawable.icon_zan));
    				} else {
    					z_state = "0";
    					z_cnt = z_cnt-1;
	        			iv_zan.setImageDrawable(getResources().getDrawable(R.drawable.icon_un_zan));
    				}
    				// Example: z_state "1" with z_cnt 0 would drop to -1 and is set back to 0.
    				if (z_cnt < 0) {
    					z_cnt =0;
					}

	        		tv_zan.setText(getString(R.string.tv_dianzan)+"("+z_cnt+")");		        		
        		} else {
					comFunction.toastMsg(errorString, knowledgDesActivity.this, errcode);
					errorString=null;
				}
        		
        	}catch (Exception e) {}
        }

    }	   	
	 
	 /**
	  * The dialog is built on first use and reused afterwards. Each option dismisses it before
	  * calling shareWeixin.
	  */
	 private void shareShow(){
	        if(shareDialog == null){
	            shareDialog = new Dialog(this, R.style.iDialog2);
	            //加载对话框布局
	            View mView = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
	            //设置移动到美约不可见
	            ((TextView)mView.findViewById(R.id.tv_share_meiye)).setVisibility(View.GONE);
	            //分享给微信好友
	            ((TextView)mView.findViewById(R.id.tv_share_wxf)).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    shareDialog.dismiss();
	                    shareWeixin(1);
	                }
	            });
	            //分享到微信朋友圈
	            ((TextView)mView.findViewById(R.id.tv_share_wxq)).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    shareDialog.dismiss();
	                   
	                    shareWeixin(0);
	                }
	            });
	          

	            // The content width equals the screen width in pixels. With bottom gravity, the
	            // dialog spans the full width at the bottom edge.
	            int dWidth = getResources().getDisplayMetrics().widthPixels;//获取设备的宽度：px
	            shareDialog.addContentView(mView,new ViewGroup.LayoutParams(dWidth,ViewGroup.LayoutParams.WRAP_CONTENT));
	            Window mWindow =shareDialog.getWindow();
	            mWindow.setGravity(Gravity.BOTTOM);
	            mWindow.setWindowAnimations(R.style.cu_iDialogStyle);
	        }
	        shareDialog.show();
	    }
	
	 
	 /**
	  * which 0 calls shareToWXQ and 1 calls shareToWXF; any other value does nothing. Both
	  * branches store dk_id under "kn_id", create a new WechatShare, and decode icon_share for the
	  * thumbnail on every call.
	  */
	 private void shareWeixin(int which){
			if (which == 0) {
				isPreferences.updateSp("kn_id", dk_id);
				mWechatShare = new WechatShare(this);
		    	mWechatShare.shareToWXQ(share_title, share_url, BitmapFactory.decodeResource( getResources(),R.drawable.icon_share));
			} else if (which == 1) {
				isPreferences.updateSp("kn_id", dk_id);
				mWechatShare = new WechatShare(this);
		    	mWechatShare.shareToWXF(share_title, share_url, BitmapFactory.decodeResource( getResources(),R.drawable.icon_share));
			}
	    	
		}
}
