/*
 * Lets the signed-in user look up members by keyword and send one of them a friend request.
 * Pressing the keyboard's search action starts GetDataTask. That task posts the keyword, with the
 * stored mid and mtoken, to search_member and on success swaps the parsed rows into olist, the
 * list the adapter draws. Tapping a row opens a confirm dialog whose yes view starts
 * TobeFriendTask with that row's m_id. Each task field is non-null only while its task runs, so a
 * second search or request is ignored until the first one finishes.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.MyListView;
import com.calvobex.wgt.NFListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索添加好友
 *
 */
public class searchfriendActivity extends Activity implements View.OnClickListener{
 
	private String TAG = "searchfriend";
	private TextView tv_back;
	private TextView tv_title;//标题;
	private EditText et_search;
	private TextView tv_search_tab;
	private MyListView mListView;//需要显示的列表
	private NFListAdapter iNFListAdapter;//列表数据
	/**
	 * Shared with the adapter by reference and only changed in place with clear and addAll, so the
	 * adapter keeps drawing the same object. Each row map holds m_id, m_logo, m_name, m_content
	 * and m_isfriend.
	 */
	private List<HashMap<String, Object>> olist;//列表实例
	/**
	 * Non-null while a search runs; onPostExecute sets it back to null, and that is what lets the
	 * next search start.
	 */
	private GetDataTask iGetDataTask;//列表异步实例
	/**
	 * Non-null while a friend request runs; reset to null in that task's onPostExecute, which
	 * allows another request.
	 */
	private TobeFriendTask iTobeFriendTask;
	
	/**
	 * Supplies the mid and mtoken sent with every request, and stores the isaddfriend flag after a
	 * successful request.
	 */
	private SharePreferences isPreferences;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friend);
        
        isPreferences = new SharePreferences(this);
        tv_back=(TextView)this.findViewById(R.id.tv_back);
    	tv_back.setOnClickListener(this);

    	tv_title=(TextView)this.findViewById(R.id.tv_title);
    	tv_title.setText(getString(R.string.tv_add_friend));
    	tv_search_tab=(TextView)this.findViewById(R.id.tv_search_tab);
    	//初始化list
      	olist=new ArrayList<HashMap<String,Object>>();
      	mListView=(MyListView) findViewById(R.id.lv_list);
      	mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mListView.setFocusable(false);
		mListView.setVerticalScrollBarEnabled(true);
		// The two arrays pair row keys with views by index: m_logo goes to iv_map, m_name to
		// tv_name and m_content to tv_content.
		iNFListAdapter=new NFListAdapter(this,((GITMApplication)getApplication()),TAG,myOnItemClickListener,
				olist, R.layout.nflist_item, new String[] { "m_logo","m_name","m_content" },
		    	new int[] {R.id.iv_map,R.id.tv_name,R.id.tv_content});
		mListView.setAdapter(iNFListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> arg0, View view,
				        int position, long id){
				 // Reads the tapped row's m_id, which the dialog later sends as friend_id.
				 addFriendDialog(olist.get(position).get("m_id").toString());
			 }		 
	      });
		
		et_search=(EditText)this.findViewById(R.id.et_search);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A blank or whitespace-only keyword starts nothing, and a search already in
					// flight blocks another one instead of queuing it.
					if(iGetDataTask==null&&!(et_search.getText().toString().trim().equals(""))){
						iGetDataTask=new GetDataTask();
						iGetDataTask.execute();	
			         }
			    }
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		
    }
	
	/**
	 * Builds and shows a confirm dialog for one member; nothing is sent unless the yes view is
	 * tapped.
	 */
	private void addFriendDialog(final String m_id){
        final LayoutInflater factory = LayoutInflater.from(this);
        final View mView = factory.inflate(R.layout.addfriend_dialog, null);
        Dialog mDialog = new Dialog(searchfriendActivity.this,R.style.iDialog2);
        // Screen width minus 50dp converted to pixels; e.g. a 1080px-wide screen at density 3
        // gives 1080 - 150 = 930px for the dialog.
        final int dWidth=getResources().getDisplayMetrics().widthPixels-(int)(50*getResources().getDisplayMetrics().density);
        mDialog.setContentView(mView, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	   TextView tv_cancel=(TextView)mView.findViewById(R.id.tv_cancel);
	   tv_cancel.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
	    	    mDialog.dismiss();
	    	
			}
		});
	   TextView tv_yes=(TextView)mView.findViewById(R.id.tv_yes);
	   tv_yes.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
	    	// The dialog closes first, so it is gone whether the request starts, is skipped or
	    	// fails the network check.
	    	mDialog.dismiss();
	        if(comFunction.isWiFi_3G(searchfriendActivity.this)){
	        	// A request already running causes this tap to be dropped, not queued.
	        	if(iTobeFriendTask==null){
	        		iTobeFriendTask=new TobeFriendTask();
	        		// The member id reaches doInBackground as params[0].
	        		iTobeFriendTask.execute(m_id+"");	
	        	}		 
	        }else{
	          comFunction.toastMsg(getString(R.string.err_not_netlink),searchfriendActivity.this,0);
	        }       	
		}
		});
           mDialog.show();
   }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Paired with the MobclickAgent.onPause call below, so the analytics SDK sees when this
    	// screen is in front.
    	MobclickAgent.onResume(this);
    }
   
    @Override
    public void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
    }

	@Override
	public void onClick(View v) {
		// Only tv_back is registered with this listener, so any other id falls through and does
		// nothing.
		switch(v.getId()){
		   case R.id.tv_back:
		    finish();
		   break;
		
		}
	}
	
	/**
	 * 获取列表的监听
	 */
	private android.view.View.OnClickListener myOnItemClickListener=new android.view.View.OnClickListener() {		 
		@Override
		public void onClick(View v) {
			int position=(Integer)v.getTag();
			}		
	};

	/**
	 * 获取列表数据接口
	 */
	private class GetDataTask extends AsyncTask<String, Void, String>{
		/**
		 * Each task builds its own progress dialog, and an AsyncTask runs only once, which is why
		 * every search creates a new GetDataTask.
		 */
		final ProgressDialog pd=new ProgressDialog(searchfriendActivity.this);
		List<NameValuePair> paramsList;
		String errorString;
		JSONObject jobj=null;
		JSONArray jArray = null;
		int errcode=0;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		//预处理
		@Override
		protected void onPreExecute() {
			//显示框
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			
			//初始化值
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			// Parameters are built here on the UI thread, so the keyword is read from et_search
			// before the background work starts; a missing preference is sent as an empty string.
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("keyword",et_search.getText().toString().trim()));
		}

		@Override
		protected String doInBackground(String... params) {
			// A reply of exactly "601" is handled as a failure without parsing, and that string
			// itself becomes the toast text.
			String requery=httpUtil.queryStringForPost("search_member",paramsList);
			if(requery.equals("601")){
     	    	//出错
     	    	errorString="601";
     	    }else{
				try {			 
    			 jobj=new JSONObject(requery);
	    			// state 0 means failure: code picks one of five known messages, any other code
	    			// keeps the generic "err", and errcode goes to the toast either way. Any other
	    			// state is handled as success.
	    			if(jobj.getInt("state")==0){
	    				errcode=jobj.getInt("code");
	    				errorString="err";
	    				if(jobj.getInt("code")==201){
	    					errorString=getString(R.string.err_201);
	    				}
	    				if(jobj.getInt("code")==130){
	    					errorString=getString(R.string.err_130);
	    				}
	    				if(jobj.getInt("code")==102){
	    					errorString=getString(R.string.err_102);
	    				}
	    				if(jobj.getInt("code")==350){
	    					errorString=getString(R.string.err_350);
	    				}
	    				if(jobj.getInt("code")==250){
	    					errorString=getString(R.string.err_250);
	    				}
	    				
	    			}else{
	    				jArray = jobj.getJSONArray("data");
	    				int len=jArray.length();	    				
	    				// The results are gathered here; onPostExecute replaces the old ones with
	    				// them on success. On error, the list still shows the previous search.
	    				for(int i=0;i<len;i++){
	    					HashMap<String,Object> map = new HashMap<String, Object>();
	    					map.put("m_id", jArray.getJSONObject(i).getString("m_id").toString());
	    					map.put("m_logo", jArray.getJSONObject(i).getString("m_logo").toString());
	    					map.put("m_name", jArray.getJSONObject(i).getString("m_nickname").toString());
	    					map.put("m_content", "");
	    					map.put("m_isfriend", jArray.getJSONObject(i).getString("is_friend").toString());
	    					rows.add(map);
	    				}
	    			}	
    		 }catch (Exception e) {
    			 // A body that isn't JSON, or a row missing a field, fails the whole search, and
    			 // the rows already parsed are dropped.
    			 errorString=getString(R.string.err_300);
    		 }
	   }
	    	return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so the next search is allowed whatever the outcome below.
			iGetDataTask=null;
			try{
				pd.dismiss();
	    	    if(errorString==null){
	    	    	olist.clear();
	    	    	olist.addAll(rows);
	    	    	if(olist.size()==0){
	    	    		// Each "%ds" in the no-result text becomes the keyword inside a font tag,
	    	    		// e.g. keyword tom gives <font color='#46a3c4'>tom</font>, which
	    	    		// Html.fromHtml then renders.
	    	    		tv_search_tab.setText(Html.fromHtml(getString(R.string.tv_search_no_result).replace("%ds", "<font color='#46a3c4'>"+et_search.getText().toString().trim()+"</font>")));
	    	    	}else{
	    	    		tv_search_tab.setText("");
	    	    	}
	    	    	iNFListAdapter.notifyDataSetChanged();
	    	    }else{
	    	    	comFunction.toastMsg(errorString,searchfriendActivity.this,errcode);
		    		errorString=null;
		    	}
		   }catch (Exception e) {
		   }    	    
		}		
	}
    
    /** 
	 * 发送添加好友请求
	 *
	 */
	private class TobeFriendTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd=new ProgressDialog(searchfriendActivity.this);
		List<NameValuePair> paramsList;
		String errorString;
		JSONObject jobj=null;
		int errcode=0;
		//预处理
		@Override
		protected void onPreExecute() {
			//显示框
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			
			//初始化值
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			
		}

		@Override
		protected String doInBackground(String... params) {
			// friend_id is added here, not in onPreExecute, because only doInBackground receives
			// the execute argument.
			paramsList.add(new BasicNameValuePair("friend_id",params[0]+""));
			String requery=httpUtil.queryStringForPost("start_chart",paramsList);
			Log.i("", "tag re===="+requery);
			if(requery.equals("601")){
     	    	//出错
     	    	errorString="601";
     	    }else{
    	    	try {
    			jobj=new JSONObject(requery);
	    			// Unlike the search, success needs no data: with any state other than 0,
	    			// errorString stays null and the request counts as sent.
	    			if(jobj.getInt("state")==0){
	    				errcode=jobj.getInt("code");
	    				errorString="err";
	    				if(jobj.getInt("code")==201){
	    					errorString=getString(R.string.err_201);
	    				}
	    				if(jobj.getInt("code")==130){
	    					errorString=getString(R.string.err_130);
	    				}
	    				if(jobj.getInt("code")==102){
	    					errorString=getString(R.string.err_102);
	    				}
	    				if(jobj.getInt("code")==350){
	    					errorString=getString(R.string.err_350);
	    				}
	    				if(jobj.getInt("code")==250){
	    					errorString=getString(R.string.err_250);
	    				}
	    				
	    				
	    			}	
    		 }catch (Exception e) {
    			 // Any parse failure, including a reply that isn't JSON, is reported as the
    			 // err_300 message.
    			 errorString=getString(R.string.err_300);
    			 Log.i("", "tag re===="+e.getMessage());
    		 }
     	    }   	
	    	return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so a later tap on yes can start a new request.
			iTobeFriendTask=null;
			try{
				pd.dismiss();
	    	    if(errorString==null){		   
	    	    		// On success the isaddfriend flag is stored as true, and the success toast
	    	    		// is shown whatever the flag reads back.
	    	    		isPreferences.updateSp("isaddfriend", true);
	    	    		Boolean isaddfriend=isPreferences.getSp().getBoolean("isaddfriend", true);	
	    	    		if(isaddfriend==false){
     	    			comFunction.toastMsg(getString(R.string.tv_add_friend_suss),searchfriendActivity.this,0);
     	    		}else{
     	    			comFunction.toastMsg(getString(R.string.tv_add_friend_suss),searchfriendActivity.this,0);
     	    	    }
	    	    }else{
	    	    	comFunction.toastMsg(errorString,searchfriendActivity.this,errcode);
		    		errorString=null;
		    	}
		   }catch (Exception e) {
		   }    	    
		}
		
	}
	
}
