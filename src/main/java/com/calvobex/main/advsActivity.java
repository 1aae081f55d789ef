/*
 * Shows one advertisement, chosen by the "advs_id" extra of the starting intent. onCreate wires
 * the header buttons and the WebView, then getAdvs starts an AdvsTask that posts mid, mtoken and
 * the id to "syadvs_info". AdvsTask parses the JSON reply into a title, time, HTML body, share URL
 * and type flag; its onPostExecute fills the views, renders the body and reveals the submit
 * controls when the type is "1". advs_title and share_url are written by the task and read later
 * by the share dialog, so a share before the load finishes passes nulls.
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
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.MyWebView;
import com.calvobex.wgt.share.WechatShare;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class advsActivity extends Activity implements View.OnClickListener{
	/**
	 * Views found in onCreate; tv_submit and the two tab views keep their layout visibility until
	 * a load reports type "1".
	 */
	private TextView tv_title,tv_next,tv_a_title,tv_a_time,tv_back,tv_submit,tv_adv_todm_tab,tv_adv_todm_tab2;
	/**
	 * Written by AdvsTask off the UI thread and read by shareWeixin; both stay null until a reply
	 * with non-zero state is parsed.
	 */
	String advs_title,share_url;
	private String advs_id;
	private WechatShare mWechatShare;
	private Dialog shareDialog;
	private MyWebView mWebView;
	private SharePreferences isPreferences;
	/**
	 * Non-null only while a load runs, which lets getAdvs start at most one task at a time;
	 * onPostExecute clears it.
	 */
	private AdvsTask iAdvsTask;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advs);
		
		isPreferences = new SharePreferences(this);
		
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_des));
		tv_a_title =(TextView)findViewById(R.id.tv_a_title);
		tv_a_time = (TextView)findViewById(R.id.tv_a_time);
		tv_submit = (TextView)findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		tv_adv_todm_tab = (TextView)findViewById(R.id.tv_adv_todm_tab);
		tv_adv_todm_tab2 = (TextView)findViewById(R.id.tv_adv_todm_tab2);
		
		tv_next = (TextView)findViewById(R.id.tv_next);		
		tv_next.setVisibility(View.VISIBLE);
		tv_next.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.icon_h_more), null);
		tv_next.setOnClickListener(this);
		
		mWebView = (MyWebView)findViewById(R.id.web_context);
		// initWeb runs before getAdvs so the settings and clients are in place before the task can
		// load content into the WebView.
		initWeb();
		
		// getExtras() is dereferenced directly, so the starting intent must carry extras including
		// "advs_id".
		advs_id = getIntent().getExtras().getString("advs_id");
		getAdvs();
		
	}

	/**
	 * Sets up the WebView for the ad body: JavaScript on, file access and zoom off, and caching
	 * disabled, so resources the body references are fetched fresh on each load.
	 */
	private void initWeb(){
		WebSettings ws = mWebView.getSettings();  
		ws.setBlockNetworkImage(false);
        ws.setJavaScriptEnabled(true);  
        ws.setAllowFileAccess(false);  
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
        ws.setDefaultTextEncodingName("utf-8"); 
        ws.setAppCacheEnabled(false); 
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Below KitKat images are held back while the page lays out; onPageFinished turns
        // automatic image loading back on afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ws.setLoadsImagesAutomatically(true);
		}else{
			ws.setLoadsImagesAutomatically(false);
		}		
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.setAnimationCacheEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClientDemo());
        mWebView.setWebChromeClient(new WebViewChromeClientDemo());  
	}
	
	private class WebViewClientDemo extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		   // Returning true tells the WebView not to load the link itself, and nothing here loads
		   // it, so tapping a link in the ad body leaves the page in place.
		   return true;
		}
		
		@Override  
	    public void onPageFinished(WebView view, String url) {  	
			// Only changes anything on older devices, on the first finished load; from KitKat the
			// flag is already true.
			if(!mWebView.getSettings().getLoadsImagesAutomatically()){
				mWebView.getSettings().setLoadsImagesAutomatically(true);
			}
			super.onPageFinished(view, url);    
	    }  
	}
	
	/**
	 * Every callback either does nothing or defers to the superclass, so JavaScript alert, prompt
	 * and confirm keep WebChromeClient's default handling.
	 */
	private class WebViewChromeClientDemo extends WebChromeClient {  
        @Override  
        public void onProgressChanged(WebView view, int newProgress) {  
        }  
  
        @Override  
        public void onReceivedTitle(WebView view, String title) {  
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
	
	private void checkUrl(WebView view, String url){
		
	}
	
	/**
	 * Flag 0 goes to shareToWXQ, flag 1 to shareToWXF, and any other value does nothing; both
	 * paths store "dk_id" under "kn_id" first and build a fresh WechatShare with the title,
	 * share_url and the bundled share icon.
	 */
	private void shareWeixin(int flag){
		 if(flag == 0){
			 isPreferences.updateSp("kn_id", "dk_id");
			 mWechatShare = new WechatShare(this);
			 mWechatShare.shareToWXQ(advs_title, share_url,BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_share));
		 }else if(flag == 1 ){
			 	isPreferences.updateSp("kn_id", "dk_id");
				mWechatShare = new WechatShare(this);
				mWechatShare.shareToWXF(advs_title, share_url,BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_share));			 
		 }	 
	}
	
	private void shareShow(){
		// The dialog is built on the first call and reused; later calls only show it again.
		if(shareDialog==null){
			shareDialog = new Dialog(advsActivity.this,R.style.iDialog2);
			View mView =LayoutInflater.from(this).inflate(R.layout.share_dialog, null);	
			TextView tv_share_meiye = (TextView)mView.findViewById(R.id.tv_share_meiye);
			tv_share_meiye.setVisibility(View.GONE);
			
			TextView tv_share_wxf = (TextView)mView.findViewById(R.id.tv_share_wxf);
			tv_share_wxf.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					shareDialog.dismiss();	
			    	shareWeixin(1);
				}
			});
			TextView tv_share_wxq = (TextView)mView.findViewById(R.id.tv_share_wxq);
			tv_share_wxq.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					shareDialog.dismiss();	
			    	shareWeixin(0);
				}
			});
			
        	// The content spans the full screen width, and with bottom gravity the dialog sits
        	// along the bottom edge.
        	int dWidth = getResources().getDisplayMetrics().widthPixels;
        	shareDialog.addContentView(mView, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		    Window mWindow = shareDialog.getWindow();
		    mWindow.setGravity(Gravity.BOTTOM);
		    mWindow.setWindowAnimations(R.style.cu_iDialogStyle);
		}			
		shareDialog.show();		
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.tv_back){
			finish();
		} 
		if(v.getId()==R.id.tv_submit){
			// An empty or missing mtoken counts as logged out; a logged-in user gets dmPubActivity
			// with the ad id forwarded as "advs_id".
			if(!isPreferences.getSp().getString("mtoken", "").equals("")){
				startActivity(new Intent(this,dmPubActivity.class).putExtra("advs_id", advs_id));
			}else{	
				startActivity(new Intent(this,loginActivity.class));
			}
		}	
		
		if(v.getId()==R.id.tv_next){
			shareShow();
		}
		
	}
	
	public void getAdvs(){
		// Without a connection only a toast appears and no request is made; a call while a task is
		// still running is ignored.
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), advsActivity.this, 0);
		}else{
			if(iAdvsTask ==null){
				iAdvsTask = new AdvsTask();
				iAdvsTask.execute();
			}			
		}
	}
	
	private class AdvsTask extends AsyncTask<String, Void, String>{
		/**
		 * The progress dialog is cancelable, but dismissing it does not stop the request;
		 * onPostExecute still fills the views.
		 */
		final ProgressDialog pd = new ProgressDialog(advsActivity.this);
		String advs_content,advs_addtime,errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		/**
		 * Defaults to "0" so the submit controls stay hidden unless a reply sets type "1".
		 */
		String advs_ptype="0";
		int code=0;
		@Override
		protected void onPreExecute() {
    		pd.setIndeterminate(true); 
    		pd.setMessage(getString(R.string.tv_data_loading));
    		pd.setCancelable(true);
    		pd.show();
    		
    		errorString=null;
    		// Built on the UI thread before the background step runs; missing preference values
    		// are sent as empty strings.
    		paramsList= new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));	
			paramsList.add(new BasicNameValuePair("advs_id",advs_id));			
			}
		
		@Override
	    protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("syadvs_info", paramsList);			
			Log.i("", "tag sss="+requery);
			// A reply of "601" is treated as a failed connection and mapped to the
			// err_not_serverlink message; any other reply is parsed as JSON.
			if(requery=="601"){
				errorString = getString(R.string.err_not_serverlink);
			}else{
				try{
					jobj =new JSONObject(requery);
					code =jobj.getInt("code");
					// A non-zero state means success, and the ad fields come from the "data"
					// value, itself a JSON string parsed a second time; with state 0 nothing is
					// set and errorString stays null.
					if(jobj.getInt("state") !=0){
						jobj =new JSONObject(jobj.getString("data"));
						advs_ptype = jobj.getString("advs_ptype").toString();
						advs_title = jobj.getString("advs_title").toString();
						advs_content = jobj.getString("advs_content").toString();
						advs_addtime = jobj.getString("advs_addtime").toString();
						share_url = jobj.getString("share_url").toString();
					}
				}catch(Exception ex){
				}
			}	
			// The result is unused; everything reaches onPostExecute through the task's fields.
			return null;
		}
		
		 protected void onPostExecute(String result) {
			 // Cleared first so getAdvs can start a new load even if the rest of this method
			 // throws.
			 iAdvsTask = null;
			 try{
				 if(pd.isShowing()){
					 pd.dismiss();
				 }
				 if(errorString == null){					 
					 tv_a_title.setText(advs_title);
					 tv_a_time.setText(advs_addtime);
					 if(advs_content !=null){				 
						 // The body fragment is wrapped in a minimal html/body shell and loaded
						 // with no base URL.
						 mWebView.loadDataWithBaseURL(null, "<html><body>" + advs_content +"</body></html>","text/html", "UTF-8", null);
					 }
					 
					 // Type "1" reveals the submit button and its two tab views; any other type
					 // leaves them as laid out.
					 if(advs_ptype.equals("1")){
						 tv_submit.setVisibility(View.VISIBLE);
						 tv_adv_todm_tab.setVisibility(View.VISIBLE);
						 tv_adv_todm_tab2.setVisibility(View.VISIBLE);
					 }
				 }else{
					// In this task only the "601" path sets errorString, and there code is still 0
					// because no JSON was read.
					comFunction.toastMsg(errorString, advsActivity.this, code);
					errorString= null;			
				 }
			 }catch(Exception ex){}
		}		
	}
	
}
