/*
 * Shows the signed-in member's groups in a list and opens a group chat when a row is tapped.
 * onCreate wires the back button, binds an adapter to the shared glst list and calls getData,
 * which checks for a network link and starts at most one GetGroupsTask at a time. The task reads
 * the stored member id and token, posts them to "my_groups" off the main thread, and parses the
 * reply into rows or an error message. onPostExecute then either swaps the rows into glst and
 * refreshes the adapter, or shows a toast.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.GPListAdapter;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class myGroupsActivity extends Activity implements View.OnClickListener{
	private String TAG = "myGroups";
	private TextView tv_back,tv_title;
	private ListView lv_glist;
	private GetGroupsTask iGetGroupsTask;
	private GPListAdapter iGPListAdapter;
	private SharePreferences isPreferences;
	/**
	 * Both the adapter and the item click handler read this list. It is only refreshed in place,
	 * with clear and addAll, so the adapter keeps the same reference.
	 */
	private List<HashMap<String, Object>> glst;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mygroupss);
		isPreferences = new SharePreferences(this);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_my_groups));
		
		glst = new ArrayList<HashMap<String,Object>>();
		lv_glist = (ListView) findViewById(R.id.lv_glist);
		lv_glist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position. It indexes glst directly because the adapter is
				// built on the same list, and each row map carries the g_id and g_name that the
				// task stored.
				RongIM.getInstance().startGroupChat(myGroupsActivity.this, glst.get(arg2).get("g_id").toString(), glst.get(arg2).get("g_name").toString());
			}
		});
		// The keys g_name and g_map pair in order with tv_gname and tv_gmap, so the first key
		// fills the first view id.
		iGPListAdapter = new GPListAdapter(this
				,(GITMApplication)this.getApplication()
				,this.TAG
				,glst
				,R.layout.grouplist_item
				,new String[]{"g_name","g_map"}
				,new int[]{R.id.tv_gname,R.id.tv_gmap}
				); //创建适配器
		lv_glist.setAdapter(iGPListAdapter);//为ListView绑定适配器
		getData();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() 
	  {
		super.onResume();
	    MobclickAgent.onResume(this);
	  }

	  @Override
	  public void onPause() 
	  {
	    super.onPause();
	    MobclickAgent.onPause(this);
	  }
	  
	  /**
         * 刷新
         */
    	public void getData() {
    		
    		// With no Wi-Fi or mobile link, only a toast is shown and no request starts, so the
    		// list keeps whatever it already held.
    		if(!comFunction.isWiFi_3G(this)){
    			comFunction.toastMsg(getString(R.string.err_not_netlink),this,0);
    		}else{
	        	// iGetGroupsTask stays non-null while a query runs and is cleared in
	        	// onPostExecute, so repeat calls during a load do nothing.
	        	if(iGetGroupsTask == null){
	        	    iGetGroupsTask = new GetGroupsTask();//创建查询任务
	        	    iGetGroupsTask.execute();//执行查询任务
	        	}
	        }
    }
    
    
    private class GetGroupsTask extends AsyncTask<String, Void, String> {

        // Progress Dialog
        final ProgressDialog pd = new ProgressDialog(myGroupsActivity.this);
        JSONObject jobj = null;
        String errorString;
        /**
         * errcode is passed to toastMsg. It stays 0 for the "601" reply and for parse failures.
         */
        int errcode = 0;
        List<NameValuePair> paramsList;    
        JSONArray jArray = null,tArray = null;
        /**
         * rows is filled on the worker thread and only copied into glst in onPostExecute on the
         * main thread, so the adapter's list is never changed off the main thread.
         */
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        @Override
        protected void onPreExecute() {
        	
        	   pd.setIndeterminate(true);
        	   pd.setMessage(getString(R.string.tv_data_loading));
               pd.setCancelable(true);
               pd.show();;//显示等待窗
        	
        	 errorString = null;

             paramsList = new ArrayList<NameValuePair>();
             
             
             // Missing preferences fall back to empty strings, and the request is still sent.
             paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
             paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));//添加参数
           	 
         
           }
            
            @Override
            protected String doInBackground(String... params) {
            	
            	 String requery = httpUtil.queryStringForPost("my_groups", paramsList);
            		 
	            	 // The literal "601" reply is kept as errorString and later shown as the toast
	            	 // text itself.
	            	 if(requery.equals("601")){
	            		 errorString = "601";
	            	 }else{
	            		 try{
	            			jobj = new JSONObject(requery);
	            			// A state of 0 marks failure. Codes 201, 130, 102, 350 and 250 get
	            			// their own messages, and any other code keeps "err"; for example,
	            			// code 130 sets errcode to 130 and the text to err_130.
	            			if(jobj.getInt("state")==0){
	            				errcode = jobj.getInt("code");
		            			errorString = "err";
		            			
		            			if(jobj.getInt("code") == 201)
		            				errorString = getString(R.string.err_201);
	            				if(jobj.getInt("code") == 130)
		            				errorString = getString(R.string.err_130);
	            				if(jobj.getInt("code") == 102)
		            				errorString = getString(R.string.err_102);
	            				if(jobj.getInt("code") == 350)
		            				errorString = getString(R.string.err_350);
	            				if(jobj.getInt("code") == 250)
		            				errorString = getString(R.string.err_250);
		            			
	            			}else{
	            				jArray = jobj.getJSONArray("data"); 
	    						int i=0,len=jArray.length();
	    						// The groups are gathered here; onPostExecute puts them in glst.
	    						for(i=0;i<len;i++){
	    							HashMap<String, Object> map = new HashMap<String, Object>();
	    							map.put("g_id",jArray.getJSONObject(i).getString("group_id").toString());
	    							map.put("g_name",jArray.getJSONObject(i).getString("group_name").toString());
	    							map.put("g_map",jArray.getJSONObject(i).getString("group_logo").toString());
	    							rows.add(map);
	    						}
	            			}
	            			  
	            			   
	            		   }catch (Exception e) {
	            			   // Any parse error, such as a missing group field partway through
	            			   // data, gives err_300. Rows already gathered are then dropped,
	            			   // because a set errorString skips the copy into glst.
	            			   errorString = getString(R.string.err_300);
	            			   
	            		   }				
	            
	            	 }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(String result) {
            	// The task field is cleared before the steps below, so getData can start a new
            	// task even if dismissing or toasting throws.
            	iGetGroupsTask = null;
            	try{
            		pd.dismiss();//取消等待窗
	            	if(errorString==null){
	            		glst.clear();
	            		glst.addAll(rows);
	            		iGPListAdapter.notifyDataSetChanged();
					}else{
						comFunction.toastMsg(errorString,myGroupsActivity.this,errcode);
						errorString = null;
					}
            	}catch(Exception e){
            		Log.i("", "tag sss sucss errrrreer2==" + e.getMessage());
            	};
            }
    }
}
