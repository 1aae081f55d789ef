/*
 * Shows a paged, pull-to-refresh list of members fetched from the "manage_list" request, narrowed
 * by a fee choice and a star choice picked from two dropdown popups. A pull-down sets page to 1
 * and a pull-up advances it, and each starts one GetDataTask; while a task is in flight,
 * iGetDataTask is non-null and further pulls only close their indicator. The task reads the saved
 * account values, the page and both filter strings on the UI thread, then posts and parses the
 * reply off it. onPostExecute then merges the rows into dslst and refreshes the adapter. Picking a
 * filter stores its value and requests a pull-down refresh, so the list is reloaded from page 1
 * with the new filter.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.ComListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself handles clicks on the back button and the two filter bars; row taps and taps
 * on views inside a row go to separate listeners.
 */
public class manageActivity extends Activity implements View.OnClickListener {
  
  /**
   * Handed to ComListAdapter as its third argument; nothing in this class logs with it.
   */
  private String TAG = "designer";
  
  private PullToRefreshListView mPullListView;
  private ListView mListView;
  private SharePreferences isPreferences;
  private TextView tv_back,tv_fee,tv_star,tv_title;
  /**
   * Rows behind the adapter; each map holds m_id, m_bg, m_logo, m_star, m_sex and m_name. It is
   * only changed in onPostExecute, on the UI thread.
   */
  private List<HashMap<String, Object>> dslst;
  private ComListAdapter iComListAdapter;
  private LinearLayout ll_fee,ll_star;
  private PopupWindow feePopupWindow,starPopupWindow;
  /**
   * Non-null only while a load is running; onPostExecute sets it back to null first, which is what
   * lets the next pull start a task.
   */
  private GetDataTask iGetDataTask;
  /**
   * An empty string means no filter; the values are sent as fee_type and star on every request.
   */
  private String str_fee = "",str_star = "";
  
  /**
   * Page number of the request in flight or last made; 1 means the list is being replaced rather
   * than extended.
   */
  private int page = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manage_list);
    isPreferences = new SharePreferences(this);
    
    tv_back = (TextView) findViewById(R.id.tv_back);
    tv_back.setOnClickListener(this);
    
    tv_title = (TextView) findViewById(R.id.tv_title);
    tv_title.setText(getString(R.string.tv_xiangmujili));
    
    tv_fee = (TextView) findViewById(R.id.tv_fee);
    tv_star = (TextView) findViewById(R.id.tv_star);
    
    ll_fee = (LinearLayout) findViewById(R.id.ll_fee);
    ll_fee.setOnClickListener(this);
    ll_star = (LinearLayout) findViewById(R.id.ll_star);
    ll_star.setOnClickListener(this);

    dslst = new ArrayList<HashMap<String,Object>>();

    mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list); 
    // Pull-up loading is on but loading on scroll is off, so further pages come only from an
    // explicit pull-up.
    mPullListView.setPullLoadEnabled(true); 
    mPullListView.setScrollLoadEnabled(false);
    mListView = mPullListView.getRefreshableView(); 
    mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); 
    mListView.setFocusable(false); 
    mListView.setVerticalScrollBarEnabled(true); 
    mListView.setDividerHeight(0);
    // The adapter binds each key in the String array to the view id at the same index.
    // myOnItemClickListener handles clicks on views inside a row.
    iComListAdapter = new ComListAdapter(manageActivity.this,(GITMApplication)getApplication(),TAG,myOnItemClickListener
        ,dslst,R.layout.dslist_item,new String[] {
            "m_bg","m_logo","m_star","m_name","m_about","m_sex"},new int[] {
            R.id.iv_personal_bg,R.id.iv_logo,R.id.rb_star,R.id.tv_mname,R.id.tv_about,R.id.iv_sex});
    mListView.setAdapter(iComListAdapter);
    
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
      @Override  
      public void onItemClick(AdapterView<?> parent, View view, int position,  
          long id) {  
          // Every detail screen opened from this list gets m_type "3" along with the row's m_id.
          startActivity(new Intent(manageActivity.this,friendDesActivity.class)
          .putExtra("m_id", dslst.get(position).get("m_id").toString()).putExtra("m_type", "3"));     
      }  
    });  
    
    mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() { 
      @Override 
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { 
        if(iGetDataTask == null){
          // Resetting to 1 also makes onPostExecute clear dslst before adding rows.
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
          // Incremented before the request, so with pages 1 and 2 loaded the next pull asks for
          // page 3; a failed load gives it back in onPostExecute.
          page = page+1;
          iGetDataTask = new GetDataTask();
          iGetDataTask.execute();
        }else{
          mPullListView.onPullUpRefreshComplete();
        }
      } 
    });
    // Requests a pull-down refresh, which is how the first page is loaded; the filter choices use
    // the same call.
    mPullListView.doPullRefreshing(true, 200);
  }

  /**
   * Clicks on views inside a row arrive here with the row position stored in the view's tag, which
   * must be an Integer. Only the background image opens the detail screen; other ids are ignored.
   */
  private View.OnClickListener myOnItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int position = (Integer) v.getTag();
      switch (v.getId()) {
      case R.id.iv_personal_bg:                      
        startActivity(new Intent(manageActivity.this,friendDesActivity.class)
        .putExtra("m_id", dslst.get(position).get("m_id").toString()).putExtra("m_type", "3"));
        break;

      default:
        break;
      }
    }

  };
  
   
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.tv_back:  
      finish();
      break;
      
    case R.id.ll_fee:  
      feeDialog();
      break;
      
    case R.id.ll_star:   
      starDialog();      
      break; 
       
    default:
      break;
    }    
  }
  
  /**
   * Builds the popup on first use, then toggles it: a tap while it shows dismisses it. The arrow
   * turns down when it opens, and the dismiss listener turns it back up however the popup closes.
   */
  private void feeDialog() {
    if(feePopupWindow == null){
      initFeePopWindow();
    }
    if(!feePopupWindow.isShowing()){   
      tv_fee.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.icon_down),null);      
      feePopupWindow.showAsDropDown(ll_fee,0,0);
    } else {
      feePopupWindow.dismiss();
    }
  }
  
  /**
   * Each option dismisses the popup, stores its fee value, "" for all or "1" to "3", and requests
   * a pull-down refresh. A filter change therefore replaces the list from page 1 and never appends
   * to rows loaded under the old filter.
   */
  public void initFeePopWindow() {
    View popupView = LayoutInflater.from(this).inflate(R.layout.fee_popw, null);
    TextView tv_all = (TextView)popupView.findViewById(R.id.tv_all);
    tv_all.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        feePopupWindow.dismiss();
        str_fee = "";
        mPullListView.doPullRefreshing(true, 100);
      }
    }); 
    
    TextView tv_fee_one = (TextView)popupView.findViewById(R.id.tv_fee_one);
    tv_fee_one.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {
        feePopupWindow.dismiss();
        str_fee = "1";
        mPullListView.doPullRefreshing(true, 100);
      }
    });
    
    TextView tv_fee_two = (TextView)popupView.findViewById(R.id.tv_fee_two);
    tv_fee_two.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {
        feePopupWindow.dismiss();
        str_fee = "2";
        mPullListView.doPullRefreshing(true, 100);
      }
    });
    
    TextView tv_fee_three = (TextView)popupView.findViewById(R.id.tv_fee_three);
    tv_fee_three.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {
        feePopupWindow.dismiss();
        str_fee = "3";
        mPullListView.doPullRefreshing(true, 100);
      }
    });
    
    // Created after the option listeners, which only reach feePopupWindow when clicked, by which
    // time it is assigned.
    feePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    feePopupWindow.setFocusable(true);   
    feePopupWindow.setOutsideTouchable(false);
    feePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Runs on every dismissal, whether from an option, a second tap on the bar or the popup's own
    // closing, so the arrow icon always returns to the up state.
    feePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
      @Override
      public void onDismiss() {
        tv_fee.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.icon_up),null);
      } 
    });  
  }
  
  /**
   * Same toggle as feeDialog, for the star popup and its arrow.
   */
  private void starDialog() {
    if(starPopupWindow == null){
      initStarPopWindow();
    }
    if(!starPopupWindow.isShowing()){   
      tv_star.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.icon_down),null);      
      starPopupWindow.showAsDropDown(ll_star,0,0);
    } else {
      starPopupWindow.dismiss();
    }
  }
  
  /**
   * Same layout of choices as the fee popup, but the values are "" for all and "3", "4" or "5" for
   * the minimum star choice. Each choice reloads from page 1.
   */
  public void initStarPopWindow() {
    View popupView = LayoutInflater.from(this).inflate(R.layout.star_popw, null);
    TextView tv_all = (TextView)popupView.findViewById(R.id.tv_all);
    tv_all.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        starPopupWindow.dismiss();
        str_star = "";
        mPullListView.doPullRefreshing(true, 100);
      }
    }); 
    
    TextView tv_star_three = (TextView)popupView.findViewById(R.id.tv_star_three);
    tv_star_three.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {
        starPopupWindow.dismiss();
        str_star = "3";
        mPullListView.doPullRefreshing(true, 100);
      }
    });
    
    TextView tv_star_four = (TextView)popupView.findViewById(R.id.tv_star_four);
    tv_star_four.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {
        starPopupWindow.dismiss();
        str_star = "4";
        mPullListView.doPullRefreshing(true, 100);
      }
    });
    
    TextView tv_star_five = (TextView)popupView.findViewById(R.id.tv_star_five);
    tv_star_five.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(View v) {
        starPopupWindow.dismiss();
        str_star = "5";
        mPullListView.doPullRefreshing(true, 100);
      }
    });
    
    starPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    starPopupWindow.setFocusable(true);   
    starPopupWindow.setOutsideTouchable(false);
    starPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    starPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
      @Override
      public void onDismiss() {
        tv_star.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.icon_up),null);
      } 
    });  
  }
  
  /**
   * Loads one page. A new instance is made for every load, so its fields start empty each time and
   * rows from one load never leak into another.
   */
  private class GetDataTask extends AsyncTask<String, Void, String> {
    
    String errorString;
    List<NameValuePair> paramsList; 
    JSONObject jobj = null;
    JSONArray jArray = null;
    /**
     * Server error code passed to toastMsg; it stays 0 for network and parse failures.
     */
    int errcode = 0;
    /**
     * Filled in doInBackground and read only in onPostExecute, which runs after it, so dslst is
     * never touched off the UI thread.
     */
    List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    @Override
    protected void onPreExecute() {
      // The parameters are built here on the UI thread, so the request uses the page and filters
      // as they were at launch. A filter changed while a load is running does not affect that
      // request.
      errorString = null;          
      paramsList = new ArrayList<NameValuePair>();     
      paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
      paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
      paramsList.add(new BasicNameValuePair("city_id", isPreferences.getSp().getString("city_id", "")));
      paramsList.add(new BasicNameValuePair("page", page+""));
      paramsList.add(new BasicNameValuePair("fee_type", str_fee));
      paramsList.add(new BasicNameValuePair("star",str_star));
    }

    @Override
    protected String doInBackground(String... params) {   
      // Blocking POST; it runs on the worker thread.
      String requery = httpUtil.queryStringForPost("manage_list", paramsList);    
      Log.i("", "tag sss sucss=2=" + requery);   
      // "601" is returned when the server could not be reached
      if(requery.equals("601")){ 
          errorString ="601"; 
      }else{
        try {
          jobj = new JSONObject(requery);
          // A state of 0 is a server-side failure. Known codes get their own message, for example
          // code 130 shows err_130, and any other code keeps the plain "err" text.
          if(jobj.getInt("state") == 0 ){
            errcode = jobj.getInt("code");
            errorString = "err";
            if(jobj.getInt("code") == 201){
              errorString = getString(R.string.err_201);
            }
            if(jobj.getInt("code") == 130){
              errorString = getString(R.string.err_130);
            }
            if(jobj.getInt("code") == 102){
              errorString = getString(R.string.err_102);
            }
            if(jobj.getInt("code") == 350){
              errorString = getString(R.string.err_350);
            }
            if(jobj.getInt("code") == 250){
              errorString = getString(R.string.err_250);
            }            
          }else{
            // The data array may be empty; that page then adds no rows but still counts as a
            // success.
            jArray = jobj.getJSONArray("data");
            int len = jArray.length();
            // The page's rows are gathered here; onPostExecute puts them in dslst.
            for (int i = 0; i < len; i++) {
              HashMap<String, Object> map = new HashMap<String, Object>();
              // Any missing key throws, and the catch makes the whole page a failure.
              map.put("m_id", jArray.getJSONObject(i).getString("m_id").toString());
              map.put("m_bg", jArray.getJSONObject(i).getString("m_facelogo").toString());
              map.put("m_logo", jArray.getJSONObject(i).getString("m_logo").toString());
              map.put("m_star", jArray.getJSONObject(i).getString("m_star").toString());
              map.put("m_sex", jArray.getJSONObject(i).getString("m_sex").toString());
              map.put("m_name", jArray.getJSONObject(i).getString("m_nickname").toString());
              rows.add(map);
            }    
          }
        } catch (Exception e) {              
          Log.i("", "tag sss sucss==" +e.getMessage());
          // Any exception, whether from parsing, a missing key or a missing array, shows the
          // err_300 message, and no rows from this page are shown.
          errorString = getString(R.string.err_300);
        } 
      } 
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      iGetDataTask = null;
      // A parse failure sets errorString, so it shows the busy message like any other failure.
      if (errorString==null) {
        // For example, a refresh at page 1 empties the list and then adds its rows, while a
        // pull-up at page 3 only appends.
        if(page == 1){
          dslst.clear();                             
        }
        dslst.addAll(rows);
        iComListAdapter.notifyDataSetChanged();
      } else {
        comFunction.toastMsg(errorString, manageActivity.this, errcode);
      }
      // The indicator closed matches the pull that started the task, using page 1 to mean
      // pull-down. Only a pull-down updates the last-updated label, even when it failed.
      if (page == 1) {                 
        mPullListView.onPullDownRefreshComplete();                
        mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
      } else {
        mPullListView.onPullUpRefreshComplete();
      }
      // A failed pull-up gives its page back, so the next pull-up asks for that page again.
      if (errorString != null) {
        // Page 1 is left alone because a failed refresh has no earlier page to return to; for
        // example, a failed page 3 drops back to 2.
        if (page > 1) page = page - 1;
        errorString = null;
      }
    }
  }

}
