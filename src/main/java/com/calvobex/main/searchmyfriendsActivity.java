/*
 * Searches the user's own friends by keyword and opens a friend's detail screen when a row is
 * tapped. The search action starts GetDataTask, which posts the keyword, with the stored mid and
 * mtoken, to search_friend. The task maps each returned friend into a row keyed the way
 * NFListAdapter expects and, on success, replaces olist in place before notifying the adapter.
 * iGetDataTask stays non-null while a search runs, so further search presses are ignored until it
 * finishes.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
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
 * 搜索好友
 *
 */
public class searchmyfriendsActivity extends Activity implements View.OnClickListener{
 
	private String TAG = "searchmyfriends";
	private TextView tv_back;
	private TextView tv_title;//标题;
	private EditText et_search;
	private TextView tv_search_tab;
	private MyListView mListView;//需要显示的列表
	private NFListAdapter iNFListAdapter;//列表数据
	/**
	 * Shared with the adapter by reference and only changed in place; each row carries m_id,
	 * m_logo, m_name, m_content and m_type.
	 */
	private List<HashMap<String, Object>> olist;//列表实例
	private GetDataTask iGetDataTask;//列表异步实例
	private SharePreferences isPreferences;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as the member search; the title set below tells the two screens apart.
        setContentView(R.layout.search_friend);
        
        isPreferences = new SharePreferences(this);
        tv_back=(TextView)this.findViewById(R.id.tv_back);
    	tv_back.setOnClickListener(this);

    	tv_title=(TextView)this.findViewById(R.id.tv_title);
    	tv_title.setText(getString(R.string.tv_search_friend));
    	tv_search_tab=(TextView)this.findViewById(R.id.tv_search_tab);
    	//初始化list
      	olist=new ArrayList<HashMap<String,Object>>();
      	mListView=(MyListView) findViewById(R.id.lv_list);
      	mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mListView.setFocusable(false);
		mListView.setVerticalScrollBarEnabled(true);
		// The arrays pair row keys with views by index: m_logo goes to iv_map, m_name to tv_name
		// and m_content to tv_content.
		iNFListAdapter=new NFListAdapter(this,((GITMApplication)getApplication()),TAG,myOnItemClickListener,
				olist, R.layout.nflist_item, new String[] { "m_logo","m_name","m_content" },
		    	new int[] {R.id.iv_map,R.id.tv_name,R.id.tv_content});
		
		mListView.setAdapter(iNFListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> arg0, View view,
				        int position, long id){
				// Both extras come from the tapped row: m_id from friend_id and m_type from
				// friend_type, passed on to friendDesActivity.
				searchmyfriendsActivity.this.startActivity(new Intent(searchmyfriendsActivity.this,friendDesActivity.class)
				.putExtra("m_id", olist.get(position).get("m_id").toString())
				.putExtra("m_type", olist.get(position).get("m_type").toString()));
				
			 }		 
	      });
		
		et_search=(EditText)this.findViewById(R.id.et_search);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A blank keyword or a search already in flight means this press does nothing.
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

	@Override
	public void onClick(View v) {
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
		}		
	};

	/**
	 * 获取列表数据接口
	 */
	private class GetDataTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd=new ProgressDialog(searchmyfriendsActivity.this);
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
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			// The keyword is read here on the UI thread, before the background work starts; a
			// missing preference is sent as an empty string.
			paramsList.add(new BasicNameValuePair("keyword",et_search.getText().toString().trim()));
		}

		@Override
		protected String doInBackground(String... params) {
			String requery=httpUtil.queryStringForPost("search_friend",paramsList);
			Log.i("", "tag sss sucss=="+requery);
			// A reply of exactly "601" skips parsing, and that string becomes the toast text.
			if(requery.equals("601")){
     	    	//出错
     	    	errorString="601";
     	    }else{
				try {			 
    			 jobj=new JSONObject(requery);
	    			// state 0 means failure: one of five known codes picks its message, any other
	    			// code keeps "err", and errcode is passed to the toast.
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
	    				// The results are gathered here and replace the list only on success, in
	    				// onPostExecute, so an error leaves the earlier results on screen.
	    				for(int i=0;i<len;i++){
	    					HashMap<String,Object> map = new HashMap<String, Object>();
	    					// The friend_ fields are renamed to the row keys the adapter is built
	    					// with, so the shared item layout can draw them; friend_remark fills
	    					// the content line.
	    					map.put("m_id", jArray.getJSONObject(i).getString("friend_id").toString());
	    					map.put("m_logo", jArray.getJSONObject(i).getString("friend_logo").toString());
	    					map.put("m_name", jArray.getJSONObject(i).getString("friend_nickname").toString());
	    					map.put("m_content", jArray.getJSONObject(i).getString("friend_remark").toString());
	    					map.put("m_type", jArray.getJSONObject(i).getString("friend_type").toString());
	    					rows.add(map);
	    				}
	    			}	
    		 }catch (Exception e) {
    			 // Any JSON or missing-field error fails the whole search and discards the rows
    			 // parsed so far.
    			 errorString=getString(R.string.err_300);
    			 Log.i("", "tag sss sucss=="+e.getMessage());
    		 }
	   }
	    	return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so the next search is allowed whatever happens below.
			iGetDataTask=null;
			try{
				pd.dismiss();
	    	    if(errorString==null){
	    	    	olist.clear();
	    	    	olist.addAll(rows);
	    	    	//列表数据适配代码
	    	    	if(olist.size()==0){
	    	    		// Each "%ds" in tv_search_no_result2 becomes the keyword wrapped in a font
	    	    		// tag before Html.fromHtml renders it.
	    	    		tv_search_tab.setText(Html.fromHtml(getString(R.string.tv_search_no_result2).replace("%ds", "<font color='#46a3c4'>"+et_search.getText().toString().trim()+"</font>")));
	    	    	}else{
	    	    		tv_search_tab.setText("");
	    	    	}
	    	    	iNFListAdapter.notifyDataSetChanged();
	    	    }else{
	    	    	// On failure only a toast appears; the previous results and hint text stay as
	    	    	// they were.
	    	    	comFunction.toastMsg(errorString,searchmyfriendsActivity.this,errcode);
		    		errorString=null;
		    	}
		   }catch (Exception e) {
		   }    	    
		}		
	}

	
}
