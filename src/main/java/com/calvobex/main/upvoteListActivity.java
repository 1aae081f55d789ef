/*
 * Shows the paged list of members who upvoted one item, identified by the "dynamic_id" extra, in a
 * pull-to-refresh list. Pull-down loads page 1 and replaces the rows; pull-up loads the next page
 * and appends. Both go through GetDataTask, and iGetDataTask allows one request at a time.
 * GetDataTask collects rows off the main thread and applies them in onPostExecute. Tapping a row
 * opens friendDesActivity for that member.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.UPListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class upvoteListActivity extends Activity implements View.OnClickListener{
	private TextView tv_back,tv_title;  
	
	private SharePreferences isPreferences; 
	/**
	 * One-based page number; 1 means a fresh load that replaces the list.
	 */
	private int page=1;
	private UPListAdapter iUPListAdapter;
	/**
	 * Rows for the adapter, changed in place and followed by notifyDataSetChanged.
	 */
	private List<HashMap<String,Object>> uplist;
	private String dynamic_id;
	
	private ListView mListView;
	private PullToRefreshListView mPullListView;
	
	private GetDataTask iGetDataTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upvote_list); 
		
		isPreferences = new SharePreferences(this); 
		
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this); 
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_upvote_list));	
		

		dynamic_id = getIntent().getExtras().getString("dynamic_id");
		
		
		mPullListView = (PullToRefreshListView)findViewById(R.id.lv_list);
		// More rows load only on an explicit pull-up, not on scrolling to the end.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
				
		mListView = mPullListView.getRefreshableView();
		mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); 
		mListView.setFocusable(false); 
		mListView.setVerticalScrollBarEnabled(true);
		
		uplist = new ArrayList<HashMap<String,Object>>();
    	// The adapter binds the m_logo and m_name keys to iv_logo and tv_name; m_id and m_type
    	// stay in each row for the click handler.
    	iUPListAdapter= new UPListAdapter(this,
    			(GITMApplication)getApplication(),"upvoteList",
    			uplist,R.layout.upvotelist_item,
    			new String[]{"m_logo","m_name"},
    			new int[]{R.id.iv_logo,R.id.tv_name});
    	mListView.setAdapter(iUPListAdapter);
    	
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The click position indexes uplist directly; every parsed row has m_id and
				// m_type.
				startActivity(new Intent(upvoteListActivity.this, friendDesActivity.class)
				.putExtra("m_id", uplist.get(position).get("m_id").toString())
				.putExtra("m_type", uplist.get(position).get("m_type").toString()));
			}
		});

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// While a request runs, the gesture's indicator is ended at once and no second
            	// request starts.
            	if(iGetDataTask == null){
    				page=1;
        			iGetDataTask = new GetDataTask();
        			iGetDataTask.execute();
        		}else{
        			mPullListView.onPullDownRefreshComplete();
        		}
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	if(iGetDataTask == null){
    				// page is advanced before the request; a failed load gives it back in
    				// onPostExecute, so the next pull-up asks for the same page again.
    				page = page + 1;
        			iGetDataTask = new GetDataTask();
        			iGetDataTask.execute();
        		}else{
        			mPullListView.onPullUpRefreshComplete();
        		}
            }
        });
        
        // The first load on opening goes through a pull-down refresh.
        mPullListView.doPullRefreshing(true, 100);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        	case R.id.tv_back:
        		finish();
        		break;
          default:
            break;
        }
	}
	
	private class GetDataTask extends AsyncTask<String, Void, String>{
        
        String errorString;
        JSONObject jobj = null;
        List<NameValuePair> paramsList;
        int code=0;
        JSONArray jArray = null;
        /**
         * Fresh per task, since each refresh or page load creates a new GetDataTask.
         */
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        
        @Override
        protected void onPreExecute() {
            errorString = null;
            
            paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("page",page+""));	
			paramsList.add(new BasicNameValuePair("dis_id",dynamic_id+""));		
		
        }

        @Override
        protected String doInBackground(String... params) {            
            String requery = httpUtil.queryStringForPost("dis_allupers",paramsList);
            Log.i("" ,"tag sss sucss=="+requery);
            // A "601" reply shows the no-server-link message.
            if(requery.equals("601")){
                errorString = upvoteListActivity.this.getString(R.string.err_not_serverlink);
            }else {            
               try
               {            
                  jobj = new JSONObject(requery);
                  // A state 0 reply keeps the server code and does not read the data array.
                  if(jobj.getInt("state")==0){
                	 code=jobj.getInt("code");
                	 errorString="err";
                  }else{
                	jArray = jobj.getJSONArray("data");
                	// An empty array counts as success: nothing is added and page stays advanced.
                	int len = jArray.length();
             	    // The page's rows are gathered here; onPostExecute puts them in the list.
             	               	    
                    for (int i = 0; i < len; i++) {
                    	HashMap<String, Object> map = new HashMap<String, Object>();  
                        // Each entry needs all four fields; one missing throws, the whole page
                        // fails with err_300, and rows gathered so far are never shown.
                        map.put("m_id", jArray.getJSONObject(i).getString("praise_mid").toString());
                        map.put("m_type", jArray.getJSONObject(i).getString("praise_type").toString());
                        map.put("m_name",jArray.getJSONObject(i).getString("praise_nickname").toString());
                        map.put("m_logo",jArray.getJSONObject(i).getString("praise_avatar").toString());                         
                        rows.add(map); 	                    	
                    }                     
                  }
               }catch (Exception e) {
                  errorString = upvoteListActivity.this.getString(R.string.err_300);
               }               
             }
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
        		// Cleared first so the next pull can start a request whatever the outcome.
        		iGetDataTask  = null;
                if(errorString == null){
             	    // The list is cleared only on success, so a failed refresh keeps the rows
             	    // already shown.
             	    if(page==1)
             	    	uplist.clear();
             	    uplist.addAll(rows);
                	iUPListAdapter.notifyDataSetChanged();
                }else{
                	comFunction.toastMsg(errorString, upvoteListActivity.this,code);
                }
                // page tells which gesture to end: page 1 ends pull-down, including the first
                // load, and updates the label; higher pages end pull-up.
                if(page==1){
                	mPullListView.onPullDownRefreshComplete();
                	setLastUpdateTime();
                }
                else
          	  		mPullListView.onPullUpRefreshComplete();            
                // A failed pull-up gives its page back, so the next pull-up asks for that page again.
                if(errorString != null){
                	// Example: at page 3 a pull-up asks for 4; if it fails page returns to 3. A
                	// failed page 1 stays 1.
                	if(page > 1) page = page - 1;
                	errorString = null;
                }
        }
        
    }
	
	private void setLastUpdateTime() {
		// The label shows comFunction.getNowDateTime() at the time a page 1 load finishes.
		mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
	}
	
	
}
