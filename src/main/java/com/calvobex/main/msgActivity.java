/*
 * Shows the user's messages from the "message_list" request as a paged pull-to-refresh list, and
 * clears the "isnews" flag as soon as the screen opens. Loading works as on the member list: a
 * pull-down resets page to 1 and a pull-up advances it, each starting one GetDataTask at a time.
 * The task parses rows off the UI thread and hands them to onPostExecute, which fills nlst.
 * Tapping a message opens a screen chosen by its n_type.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class msgActivity extends Activity implements View.OnClickListener {
  
  private PullToRefreshListView mPullListView;
  private ListView mListView;
  private SharePreferences isPreferences;
  private TextView tv_back,tv_next,tv_title;
  /**
   * Each map holds n_id, n_type, n_title, n_time, n_bid and n_map, where n_map is a drawable
   * resource id for the row icon.
   */
  private List<HashMap<String, Object>> nlst;
  private SimpleAdapter iSimpleAdapter;
  private GetDataTask iGetDataTask;
  
  private int page = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.msg);
    isPreferences = new SharePreferences(this);
    
    tv_back = (TextView) findViewById(R.id.tv_back);
    tv_back.setOnClickListener(this);
    
    tv_title = (TextView) findViewById(R.id.tv_title);
    tv_title.setText(getString(R.string.tv_message));
    
    // Cleared on every open, before any message has loaded and whether or not the load later
    // succeeds.
    isPreferences.updateSp("isnews", false);
    
    mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list); 
    mPullListView.setPullLoadEnabled(true); 
    mPullListView.setScrollLoadEnabled(false);
    mListView = mPullListView.getRefreshableView(); 
    mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); 
    mListView.setFocusable(false); 
    mListView.setVerticalScrollBarEnabled(true); 
    nlst = new ArrayList<HashMap<String,Object>>();
    // SimpleAdapter binds n_map, an int resource id, as the image and the two strings as text.
    iSimpleAdapter = new SimpleAdapter(this, nlst, R.layout.nlist_item, new String[]{"n_map","n_title","n_time"},
        new int[]{R.id.iv_nmap,R.id.tv_ntitle,R.id.tv_ntime});
    mListView.setAdapter(iSimpleAdapter);
    
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
      @Override  
      public void onItemClick(AdapterView<?> parent, View view, int position,  
          long id) {
        // Type "1" is an order message and opens the order detail using n_bid as o_id. Types "0"
        // and "2" open the message detail. Any other type does nothing when tapped.
        if(nlst.get(position).get("n_type").toString().equals("1")){
          startActivity(new Intent(msgActivity.this,orderDesActivity.class).
          putExtra("o_id",nlst.get(position).get("n_bid").toString()));
        } else if(nlst.get(position).get("n_type").toString().equals("0") || 
            nlst.get(position).get("n_type").toString().equals("2")){
            startActivity(new Intent(msgActivity.this,msgDesActivity.class).
          putExtra("n_id",nlst.get(position).get("n_id").toString()).putExtra("n_title",nlst.get(position).get("n_title").toString()));          
        }
         
      }  
    });  
    
    mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() { 
      @Override 
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { 
        if(iGetDataTask == null){
          page = 1;
          iGetDataTask = new GetDataTask();
          iGetDataTask.execute();
        }else{
          mPullListView.onPullDownRefreshComplete();
        }
      } 

      @Override
      public void onPullUpToRefresh(
          PullToRefreshBase<ListView> refreshView) {
        if(iGetDataTask == null){
          // Advanced before the request; a failed load gives it back in onPostExecute.
          page = page+1;
          iGetDataTask = new GetDataTask();
          iGetDataTask.execute();
        }else{
          mPullListView.onPullUpRefreshComplete();
        }
      } 
    });
    // Starts the first load through the pull-down path, after 100 ms.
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
  
  private void setLastUpdateTime() {
    mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
  }
  
  /**
   * Same structure as the member list task: parameters on the UI thread, the request and parsing
   * in the background, and the merge in onPostExecute.
   */
  private class GetDataTask extends AsyncTask<String, Void, String> {
    
    String errorString;
    List<NameValuePair> paramsList; 
    JSONObject jobj = null;
    int code = 0;
    JSONArray jArray = null;
    List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onPreExecute() {
      errorString = null;          
      paramsList = new ArrayList<NameValuePair>();     
      paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
      paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
      // Unlike the member list, only the account values and the page are sent.
      paramsList.add(new BasicNameValuePair("page", page+""));
    }

    @Override
    protected String doInBackground(String... params) {
      
      String requery = httpUtil.queryStringForPost("message_list", paramsList);    
      Log.i("", "tag sss sucss==" + requery);   
      // The "601" reply is turned into the err_not_serverlink message rather than being shown as
      // it stands.
      if(requery.equals("601")){ 
          errorString = getString(R.string.err_not_serverlink); 
      }else{
        try {
          jobj = new JSONObject(requery);
          // Every server failure shows the same "err" text; the code goes to toastMsg as well.
          if(jobj.getInt("state") == 0 ){
            code = jobj.getInt("code");
            errorString = "err"; 
          }else{
            jArray = jobj.getJSONArray("data");
            int len = jArray.length();
            // The page's rows are gathered here; onPostExecute puts them in the list.
            for (int i = 0; i < len; i++) {
              HashMap<String, Object> map = new HashMap<String, Object>();
              map.put("n_id", jArray.getJSONObject(i).getString("n_id").toString());
              map.put("n_type", jArray.getJSONObject(i).getString("n_type").toString());
              map.put("n_title", jArray.getJSONObject(i).getString("n_title").toString());
              map.put("n_time", jArray.getJSONObject(i).getString("n_addtime").toString());
              map.put("n_bid", jArray.getJSONObject(i).getString("n_bid").toString());
              // Only type "0" gets icon_msg2; every other type, including "1" and "2", gets
              // icon_msg3.
              if(jArray.getJSONObject(i).getString("n_type").toString().equals("0")){
                map.put("n_map", R.drawable.icon_msg2);
              } else {
                map.put("n_map", R.drawable.icon_msg3);
              }             
              rows.add(map);
            }                      
          }
        } catch (Exception e) {                                    
          errorString = getString(R.string.err_300);
        } 
      } 
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      // Set back to null first so the next pull can start a new task.
      iGetDataTask = null;
      // A reply that does not parse is a failure too: the catch sets errorString.
      if (errorString==null) {
        // Page 1 replaces the list; a later page only appends.
        if(page == 1){
          nlst.clear();                             
        }
        nlst.addAll(rows);
        iSimpleAdapter.notifyDataSetChanged();
      } else {
        comFunction.toastMsg(errorString, msgActivity.this, code);
      }
      if (page == 1) {                 
        mPullListView.onPullDownRefreshComplete();                
        setLastUpdateTime();
      } else {
        mPullListView.onPullUpRefreshComplete();
      }
      // A failed pull-up gives its page back, so the next pull-up asks for that page again.
      if (errorString != null) {
        // For example, a failed load of page 4 sets page back to 3, so the next pull-up asks for 4
        // again; page 1 stays 1.
        if (page > 1) page = page - 1;
        errorString = null;
      }
    }
  }

}
