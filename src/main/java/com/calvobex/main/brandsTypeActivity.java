/*
 * Shows brand data in two views that the user switches between: a pull-to-refresh list of
 * categories, each with its sub-types, and a four-column pull-to-refresh grid of brands. Each view
 * is filled by its own AsyncTask. The task posts the stored member id, token, city id and page
 * number through httpUtil, parses the JSON reply into hash maps off the UI thread, and merges them
 * into the adapter's backing list in onPostExecute. The task fields act as busy flags: a refresh
 * starts a task only while its field is null, and onPostExecute sets it back to null. The list
 * loads on create, and the grid loads the first time it is shown while empty.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshGridView;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.BListAdapter;
import com.calvobex.wgt.BTListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class brandsTypeActivity extends Activity  implements View.OnClickListener{
	private SharePreferences isPreferences;
	private String TAG="brandsType";
	private TextView tv_back, tv_title;
	private ImageView iv_more;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private PullToRefreshGridView mPullGridView;
	private GridView mGridView;
	/**
	 * page drives the category list and ppage drives the brand grid. In this code page is only
	 * ever set to 1, so each list load replaces the category data.
	 */
	private int page = 1,ppage = 1;
	private BTListAdapter iBTListAdapter;
	private List<HashMap<String, Object>> btlist;
    /**
     * Parallel to btlist: entry i holds the sub-type maps of category btlist[i], so both lists
     * must be cleared and filled together.
     */
    private List<List<HashMap<String, Object>>> sbtlist;
    /**
     * Null whenever no category load is running; the refresh listener and onPostExecute rely on
     * this.
     */
    private GetDataTask iGetDataTask;
    private List<HashMap<String, Object>> blist;
    private BListAdapter iBListAdapter;
    private GetBrandsDataTask iGetBrandsDataTask;
    private RelativeLayout rl_more;
    /**
     * Handed to BTListAdapter and set on sub-type views, which carry their indices in the view
     * tag.
     */
    private View.OnClickListener myOnItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	int position = 0; int subposition = 0 ;
        	// tag is either "position=subposition" or an Integer position
            if (v.getTag().toString().indexOf("=")!=-1){
            	String[] tstring = v.getTag().toString().split("=");
            	// For a tag of "2=3", position becomes 2 and subposition becomes 3, which selects
            	// sbtlist.get(2).get(3).
            	position = Integer.parseInt(tstring[0]);subposition = Integer.parseInt(tstring[1]);
            }else{position = (Integer) v.getTag();}
            
            switch (v.getId()) {  
            case R.id.ll_sb_bt:
            	// Opens the brand list for the tapped sub-type by passing its bbt_id; clicks on
            	// any other view id are ignored.
            	startActivity( new Intent(brandsTypeActivity.this,brandsListActivity.class).putExtra("bbt_id", sbtlist.get(position).get(subposition).get("bbt_id").toString())  );
            	break;
            default:
            	break;
            }
        }     
    };
    /**
     * Only chooses which switch icon is drawn; it flips on every rl_more click, separately from
     * the visibility check that picks the view.
     */
    boolean isShow = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);setContentView(R.layout.brands_type);isPreferences = new SharePreferences(this);
		tv_back = (TextView) findViewById(R.id.tv_back);tv_back.setOnClickListener(this);
	    tv_title =(TextView)findViewById(R.id.tv_title);tv_title.setText(getString(R.string.tv_pinpaishang));
	    iv_more = (ImageView)findViewById(R.id.iv_more);iv_more.setImageDrawable(getResources().getDrawable(R.drawable.icon_bt_switch));
		rl_more = (RelativeLayout)findViewById(R.id.rl_more);rl_more.setOnClickListener(this);
		btlist=new ArrayList<HashMap<String, Object>>();sbtlist=new ArrayList<List<HashMap<String, Object>>>();
		// Only pull-down is enabled on the list, so onPullUpToRefresh is left empty.
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);mPullListView.setPullLoadEnabled(false);mPullListView.setScrollLoadEnabled(false);mListView= mPullListView.getRefreshableView();
		mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);mListView.setFocusable(false);mListView.setVerticalScrollBarEnabled(true);mListView.setDividerHeight(0);
		iBTListAdapter = new BTListAdapter(brandsTypeActivity.this, (GITMApplication) getApplication(), TAG,myOnItemClickListener,
                btlist,sbtlist,R.layout.btlist_item, 
                new String[] { "t_name" }, new int[] { R.id.tv_name});mListView.setAdapter(iBTListAdapter);
		// The listener is installed before doPullRefreshing is called, so the first load on open
		// goes through onPullDownToRefresh.
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// If a load is already running, the pull is ended at once instead of starting a
				// second task.
				if(iGetDataTask == null){
			     page = 1;iGetDataTask = new GetDataTask();iGetDataTask.execute();
				   }else{mPullListView.onPullDownRefreshComplete();}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
		});mPullListView.doPullRefreshing(true, 200);
		

		mPullGridView = (PullToRefreshGridView) findViewById(R.id.gv_list);
		mPullGridView.setPullLoadEnabled(true);mPullGridView.setScrollLoadEnabled(false);mGridView = mPullGridView.getRefreshableView();
		// The spacing is 5 dp in pixels. With a density of 2.0, spac is 10 px, which is used for
		// the horizontal spacing, the vertical spacing and all four paddings.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));mGridView.setNumColumns(4);float density;density = getResources().getDisplayMetrics().density; int spac = (int) (5 * density);              
		mGridView.setHorizontalSpacing(spac);mGridView.setVerticalSpacing(spac);mGridView.setPadding(spac,spac,spac,spac);mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);mGridView.setGravity(Gravity.CENTER);
		mGridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);mGridView.setFocusable(false);mGridView.setVerticalScrollBarEnabled(true);
		blist=new ArrayList<HashMap<String, Object>>();
		iBListAdapter = new BListAdapter(brandsTypeActivity.this, (GITMApplication) getApplication(), TAG,
                blist,R.layout.btlist_sub_item, 
                new String[] { "m_pplogo","m_nickname" }, new int[] { R.id.iv_gmap,R.id.tv_gname});mGridView.setAdapter(iBListAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The grid position indexes blist directly, so blist must match the adapter's
				// current contents.
				startActivity( new Intent(brandsTypeActivity.this,friendDesActivity.class).putExtra("m_id", blist.get(position).get("m_id").toString()).putExtra("m_type", "1") );
			}
      });mPullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				if(iGetBrandsDataTask == null){
				     // Resetting ppage to 1 makes onPostExecute replace blist instead of appending
				     // to it.
				     ppage = 1;
				     iGetBrandsDataTask = new GetBrandsDataTask();iGetBrandsDataTask.execute();
					   }else{mPullGridView.onPullDownRefreshComplete();}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				if(iGetBrandsDataTask == null){
					// ppage is advanced before the task reads it in onPreExecute. If a load is
					// already running, the pull is only ended and ppage stays unchanged.
					ppage++;
				     iGetBrandsDataTask = new GetBrandsDataTask();iGetBrandsDataTask.execute();
					   }else{mPullGridView.onPullUpRefreshComplete();}
			}
		});
	}
	@Override
	protected void onResume() {
		// Reports the resume to the Umeng analytics agent.
		super.onResume();MobclickAgent.onResume(this); 
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    case R.id.tv_back:finish();break;
	    // Swaps which of the two views is visible and updates the switch icon.
	    case R.id.rl_more:
	    	if(!isShow){iv_more.setImageDrawable(getResources().getDrawable(R.drawable.icon_bt_switch_2));isShow=true;
	    	}else if(isShow){iv_more.setImageDrawable(getResources().getDrawable(R.drawable.icon_bt_switch));isShow=false;}
	    	if (mPullListView.getVisibility()==View.VISIBLE) {
	    	   mPullListView.setVisibility(View.GONE);mPullGridView.setVisibility(View.VISIBLE);
	    	   // The grid is fetched only while blist is empty, so switching back and forth keeps
	    	   // data that is already loaded.
	    	   if(blist.size()==0){mPullGridView.doPullRefreshing(true, 200);}
	    	} else {
	    		   mPullListView.setVisibility(View.VISIBLE);mPullGridView.setVisibility(View.GONE);
	    		   // The same rule applies to the list: it is refetched only if btlist is empty.
	    		   if(btlist.size()==0){mPullListView.doPullRefreshing(true, 200);}
	    		}
            break;
	    default:
	    	break;
		}
	}
	/**
	 * Fetches one page of categories from brands_typelist. Each category carries a nested s_types
	 * array of sub-types.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		String errorString;int errcode = 0;
		JSONArray jArray = null, tArray = null;JSONObject jobj = null;
        List<NameValuePair> paramsList;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		List<List<HashMap<String, Object>>> subRows = new ArrayList<List<HashMap<String, Object>>>();
		@Override
		protected void onPreExecute() {
			// The parameters are built on the UI thread, so the request uses the value page had
			// when the task started.
			errorString = null;paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("city_id",isPreferences.getSp().getString("city_id", "")));
			paramsList.add(new BasicNameValuePair("page",page+""));
		}
		@Override
		protected String doInBackground(String... params) {
			// A raw "601" reply skips JSON parsing and is passed to toastMsg as the error text.
			String requery= httpUtil.queryStringForPost("brands_typelist", paramsList);
			Log.i("", "tag sss sucss=2="+requery);
			if(requery.equals("601")){errorString = "601";}
			else{
				// Any parse failure, such as a missing key or malformed JSON, falls to the catch
				// and sets the err_300 message.
				try {
					jobj = new JSONObject(requery);
					// When state is 0 the reply is an error. errcode is kept for toastMsg, and
					// "err" stays as the message unless the code is one of the five mapped below.
					if (jobj.getInt("state") == 0) {errcode = jobj.getInt("code");errorString = "err";
					   if (jobj.getInt("code") == 201) {errorString = getString(R.string.err_201);}
					   if (jobj.getInt("code") == 130) {errorString = getString(R.string.err_130);}
					   if (jobj.getInt("code") == 102) {errorString = getString(R.string.err_102);}
					   if (jobj.getInt("code") == 350) {errorString = getString(R.string.err_350);}
					   if (jobj.getInt("code") == 250) {errorString = getString(R.string.err_250);}
					   
					}else{
					   jArray = jobj.getJSONArray("data");
					   int len=jArray.length();
					   // The page's categories and their sub-types are gathered here; onPostExecute
					   // puts them in btlist and sbtlist.
							for(int i=0;i<len;i++ ){
							   HashMap<String, Object> map = new HashMap<String, Object>();
							   map.put("t_id",jArray.getJSONObject(i).getString("t_id").toString());
							   map.put("t_name",jArray.getJSONObject(i).getString("t_name").toString());
							   rows.add(map)  ;
							   // s_types is read as a string and parsed again as a JSON array.
							   tArray = new JSONArray(jArray.getJSONObject(i).getString("s_types").toString());
							   List<HashMap<String, Object>> tlist=new ArrayList<HashMap<String, Object>>();int tlen=tArray.length();
							   for(int j=0;j<tlen;j++ ){
								   	 HashMap<String, Object> map_s = new HashMap<String, Object>();
									 map_s.put("bbt_id",tArray.getJSONObject(j).getString("bbt_id").toString());
									 map_s.put("bbt_name",tArray.getJSONObject(j).getString("bbt_name").toString());
									 map_s.put("bbt_logo",tArray.getJSONObject(j).getString("bbt_logo").toString());
									 tlist.add(map_s);  
							   }subRows.add(tlist);
							}
						} 
				} catch (Exception e) {Log.i("", "tag sss sucss=="+e.getMessage());errorString = getString(R.string.err_300);}
			}
			// The return value is unused; errorString alone tells onPostExecute whether to merge
			// or to show a toast.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The field is cleared first so that a new refresh can start even when this load
			// failed.
			iGetDataTask = null;
			// Page 1 clears both parallel lists before adding rows and subRows, which keeps their
			// indices aligned.
			if (errorString == null){if(page==1){btlist.clear();sbtlist.clear();}btlist.addAll(rows);sbtlist.addAll(subRows);iBTListAdapter.notifyDataSetChanged();}
			else {comFunction.toastMsg(errorString, brandsTypeActivity.this, errcode);errorString = null;}
            // A page 1 load ends the pull-down and stamps the last-updated label; any other page
            // ends a pull-up.
            if(page==1){mPullListView.onPullDownRefreshComplete();mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
            }else{mPullListView.onPullUpRefreshComplete();}
		}
	}
	
	/**
	 * Follows the same request and error protocol as GetDataTask against brands_list, with ppage
	 * and flat brand rows.
	 */
	private class GetBrandsDataTask extends AsyncTask<String, Void, String> {
		String errorString;int errcode = 0;
		JSONArray jArray = null;JSONObject jobj = null;
        List<NameValuePair> paramsList;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			errorString = null;paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("city_id",isPreferences.getSp().getString("city_id", "")));
			paramsList.add(new BasicNameValuePair("page",ppage+""));
		}
		@Override
		protected String doInBackground(String... params) {
			String requery= httpUtil.queryStringForPost("brands_list", paramsList);
			Log.i("", "tag sss sucss=2="+requery);
			if(requery.equals("601")){errorString = "601";}
			else{
				try {
					jobj = new JSONObject(requery);
					// When state is 0 the reply is an error; codes outside the five mapped ones
					// keep the generic "err" message.
					if (jobj.getInt("state") == 0) {errcode = jobj.getInt("code");errorString = "err";
					   if (jobj.getInt("code") == 201) {errorString = getString(R.string.err_201);}
					   if (jobj.getInt("code") == 130) {errorString = getString(R.string.err_130);}
					   if (jobj.getInt("code") == 102) {errorString = getString(R.string.err_102);}
					   if (jobj.getInt("code") == 350) {errorString = getString(R.string.err_350);}
					   if (jobj.getInt("code") == 250) {errorString = getString(R.string.err_250);}
					   
					}else{
					   jArray = jobj.getJSONArray("data");
					   int len=jArray.length();Log.i("", "tag sefld == "+jArray);
					   // The page's brands are gathered here; onPostExecute puts them in blist.
							for(int i=0;i<len;i++ ){
							   HashMap<String, Object> map = new HashMap<String, Object>();
							   map.put("m_id",jArray.getJSONObject(i).getString("m_id").toString());
							   map.put("m_pplogo",jArray.getJSONObject(i).getString("m_pplogo").toString());
							   map.put("m_nickname",jArray.getJSONObject(i).getString("m_nickname").toString());
							   rows.add(map);
							}
						} 
				} catch (Exception e) {errorString = getString(R.string.err_300);}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Clearing the busy field lets the next pull start a new task, whatever the outcome of
			// this one.
			iGetBrandsDataTask = null;
			// Page 1 replaces blist; later pages append. For example, with ppage at 3 the third
			// page's brands are added after those already shown.
			if (errorString == null){if(ppage==1){blist.clear();}blist.addAll(rows);iBListAdapter.notifyDataSetChanged();}
			else {comFunction.toastMsg(errorString, brandsTypeActivity.this, errcode);errorString = null;}
            // The pull is always completed, even after an error, so the refresh indicator never
            // stays spinning.
            if(ppage==1){mPullGridView.onPullDownRefreshComplete();mPullGridView.setLastUpdatedLabel(comFunction.getNowDateTime());
            }else{
            	mPullGridView.onPullUpRefreshComplete();
            }
		}
	}
}
