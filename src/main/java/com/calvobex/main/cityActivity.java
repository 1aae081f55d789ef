/*
 * Lets the user choose a city and stores its id and name in shared preferences before finishing.
 * DataTask downloads the grouped city list into ctlst, which backs the list adapter and the side
 * index bar. A single location fix fills tv_city. On first run, when back is hidden, the located
 * name is matched against the list automatically, by whichever of onLocationChanged and
 * DataTask.onPostExecute finishes last. Tapping the located city instead asks the server through
 * CheckCityTask whether that city is open.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.CityListAdapter;
import com.calvobex.wgt.SideBar;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cityActivity extends Activity implements View.OnClickListener ,TencentLocationListener{

	private TextView tv_back;
	private TextView tv_title;
	private TextView tv_city;
	private ImageView iv_select;
	private LinearLayout ll_city;
	private ListView lv_citylist;
	/**
	 * The adapter holds this same list object, so it has to be changed in place with clear and
	 * addAll and not reassigned, or the adapter would keep showing the old rows.
	 */
	private List<HashMap<String, Object>> ctlst;
	private String lcityid="";
	private String lcity="";
	private boolean lcityisopen=false;
	private String sl_cityid="";
	private int sl_index=-2;
	private CityListAdapter iCityListAdapter;
	/**
	 * Non-null while the list is loading; onLocationChanged reads it as the "list not ready yet"
	 * flag.
	 */
	private DataTask iDataTask;
	/**
	 * Null when no check is running, so repeated taps cannot start a second concurrent check.
	 */
	private CheckCityTask iCheckCityTask;
	private SharePreferences isPreferences;
	private SideBar indexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	private String[] city_ids;
	private String act_from;
	/**
	 * Stays empty until a successful location fix; DataTask reads a non-empty value as "the fix
	 * has already arrived".
	 */
	private String local_city="";
	Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.city);
		
		isPreferences=new SharePreferences(cityActivity.this);
		
		tv_back=(TextView)findViewById(R.id.tv_back);
		// On first run there is no stored city, so back is hidden. The
		// user has to choose a city before leaving.
		if(isPreferences.getSp().getString("city_id", "").toString().equals("")){
			tv_back.setVisibility(View.GONE);
		}
		else{
			tv_back.setVisibility(View.VISIBLE);
		}
		
		tv_back.setOnClickListener(this);
		ctlst = new ArrayList<HashMap<String, Object>>();
		
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_city_select));
		
		tv_city=(TextView)findViewById(R.id.tv_city);
		tv_city.setOnClickListener(this);
		ll_city=(LinearLayout)findViewById(R.id.ll_city);
		ll_city.setOnClickListener(this);
		
		TencentLocationRequest request = TencentLocationRequest.create();	
		request.setRequestLevel(3);
		// Registers this activity as the listener; onLocationChanged removes it on the first
		// callback, so at most one fix is handled.
		TencentLocationManager.getInstance(this).requestLocationUpdates(request, this);
	
		mWindowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
		lv_citylist=(ListView)findViewById(R.id.lv_citylist);

		lv_citylist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The change flag is only raised when the id really differs. With "12" stored,
				// tapping "12" leaves the flag alone and tapping "15" sets it true; nothing here
				// clears it.
				if(!isPreferences.getSp().getString("city_id", "").toString().equals(ctlst.get(arg2).get("c_id").toString())){
					isPreferences.updateSp("city_change", true);
				}
				
				isPreferences.updateSp("city_id", ctlst.get(arg2).get("c_id").toString());
				isPreferences.updateSp("city_name", ctlst.get(arg2).get("cname").toString());
				
				finish();
			}
		});
		
		// Only "cpy" and "cname" are bound to views; each row also carries "c_id" and "isselect"
		// for the click handler and the adapter.
		iCityListAdapter = new CityListAdapter(this,
				ctlst,
				R.layout.citylist_item,
				new String[] { "cpy","cname" },
				new int[] { R.id.tv_cpy,R.id.tv_cname });
		lv_citylist.setAdapter(iCityListAdapter);
	
		indexBar=(SideBar)findViewById(R.id.sideBar);
		indexBar.setListView(lv_citylist);
		
		mDialogText=(TextView)LayoutInflater.from(this).inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		
		// The letter popup is its own window, flagged not focusable and not touchable so touches
		// still reach the list under it.
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
						|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			PixelFormat.TRANSLUCENT);
		try{
			// If the popup cannot be added, the error is only printed and the screen carries on.
			mWindowManager.addView(mDialogText,lp);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		indexBar.setTextView(mDialogText);
		
		// Without a connection the list is never requested and stays empty; only a toast is shown.
		if (comFunction.isWiFi_3G(this)) {
			if(iDataTask==null){
				iDataTask = new DataTask();
				iDataTask.execute();
			}
		}
		else{
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		}
	}

    /**
     * The located-city row and its text both start the same open-city check.
     */
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.ll_city:
        	CheckCity();
        	break;
        case R.id.tv_city:
        	CheckCity();
        	break;
        case R.id.tv_back:
        	finish();
        	break;
        default:
        	break;
        }
    }

    private void CheckCity() {

 	   // Offline taps do nothing and show no message here.
 	   if (Function.isWiFi_3G(this)) {
          if (iCheckCityTask == null) {
       	   iCheckCityTask = new CheckCityTask();
       	   iCheckCityTask.execute();
          }
 	   }
  }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Scans every row, and each row whose name matches the located city overwrites the stored id
	 * and name, so the last match wins. For a located name "Foo", a row named "Foo" matches, and
	 * so does "Foo" followed by the suffix. Rows that do not match get isselect "0", while matched
	 * rows keep their previous value.
	 */
	private void initCitylist() {

		 	int len=ctlst.size();

		 	for(int r=0;r<len;r++){
		 		// the located city name may carry the "\u5e02" suffix
		 		if( ctlst.get(r).get("cname").toString().equals(local_city) ||
		 			local_city.equals(ctlst.get(r).get("cname").toString()+"\u5e02")){
		 			if(!isPreferences.getSp().getString("city_id", "").toString().equals(ctlst.get(r).get("c_id").toString())){
		 				isPreferences.updateSp("city_change",true);
		 			}
		 			isPreferences.updateSp("city_id", ctlst.get(r).get("c_id").toString());
		 			isPreferences.updateSp("city_name", ctlst.get(r).get("cname").toString());
		 		}
		 		else{
		 			ctlst.get(r).put("isselect", "0");
		 		}
		 	}
		 	iCityListAdapter.notifyDataSetChanged();
		 	
		 	// The check reads the stored id, so on first run it is still empty unless a match
		 	// above stored one; in that case the screen stays open with a toast.
		 	if(isPreferences.getSp().getString("city_id", "").toString().equals("")){
		 		comFunction.toastMsg(getString(R.string.tv_city_noopen), this, 0);
		 	}
		 	else{
		 		// The popup window is removed only on the first-run path before finishing.
		 		if(tv_back.getVisibility()==View.GONE) {
		 			mWindowManager.removeView(mDialogText);
		 		}
				finish();
		 	}
	}

	@Override
	public void onLocationChanged(TencentLocation tencentLocation, int code,
			String reason) {
		// Updates are removed before the result is checked, so a failed fix is not retried.
		TencentLocationManager.getInstance(this).removeUpdates(this);
		if(code==TencentLocation.ERROR_OK){
			   tv_city.setText(tencentLocation.getCity());
			   local_city=tencentLocation.getCity();
			   
			   // Runs the match only on first run, once rows exist and no DataTask is pending;
			   // otherwise DataTask.onPostExecute does it later.
			   if (tv_back.getVisibility() == View.GONE
						&& ctlst != null && ctlst.size() != 0 && iDataTask == null) {
					 initCitylist();
				}
			   
			   
		}else{
			tv_city.setText("定位失败");
		}
	
	}

	@Override
	public void onStatusUpdate(String arg0, int arg1, String arg2) {
		
	}
	
	/**
	 * Sends the displayed city name to "check_city". doInBackground writes its result into fields
	 * that onPostExecute reads on the UI thread.
	 */
	private class CheckCityTask extends AsyncTask<String, Void, String> {
		String errorString = null;
		int errorCode=0;
		List<NameValuePair> paramList;
		JSONObject jsonj=null;
		String city_id,city_isopen;
		protected void onPreExecute() {
			super.onPreExecute();
			errorString = null;

			paramList = new ArrayList<NameValuePair>();
            // The name is read here on the UI thread because views must not be touched from
            // doInBackground.
            paramList.add(new BasicNameValuePair("city_name",tv_city.getText().toString().trim()));
            System.out.println("city_name==="+tv_city.getText().toString().trim());
			
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			result=httpUtil.queryStringForPost("check_city", paramList);
			// A reply of "601" is treated as a request failure, and that text is later toasted as
			// it is.
			if (result == "601") {
				errorString = "601";
			} else {
             try{
				
				jsonj = new JSONObject(result);
				// 返回状态值 0-失败 1-成功
				if(jsonj.getInt("state")==0){
				   errorString="err";
				   errorCode=jsonj.getInt("code");
				   // Known codes are mapped to string resources; for example, code 130 shows
				   // err_130. Any other code leaves the message as "err".
				   if(errorCode==201){
					   errorString=getString(R.string.err_201);
				   }
				   if(errorCode==130){
					   errorString=getString(R.string.err_130);
				   }
				   if(errorCode==102){
					   errorString=getString(R.string.err_102);
				   }
				   if(errorCode==350){
					   errorString=getString(R.string.err_350);
				   }
				   if(errorCode==250){
					   errorString=getString(R.string.err_250);
				   }
				 }
				else{
				 // The "data" field is itself parsed as a JSON object holding city_id and
				 // city_isopen.
				 jsonj=new JSONObject(jsonj.getString("data").toString());
				 city_id=jsonj.getString("city_id").toString();
				 city_isopen=jsonj.getString("city_isopen").toString();
			     }
             }catch (JSONException e) {
        		Log.e("", "value is "+e.getMessage());
					 e.printStackTrace();
					 errorString=getString(R.string.err_300);
				 }
			}
				
			// The return value is unused; results travel through the task's fields.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Cleared first, so that a later tap can start a new check whatever the outcome.
			iCheckCityTask = null;
			// city_isopen is only set on a parsed success; a reply that does not parse sets
			// errorString.
			if (errorString == null) {
				// "1" means open. The stored name is the displayed located name, not one sent back
				// by the server.
				if(city_isopen.equals("1")){
				      isPreferences.updateSp("city_id", city_id);
				      isPreferences.updateSp("city_name", tv_city.getText().toString().trim());
				      finish();
				}else{
					Function.toastMsg(cityActivity.this, getString(R.string.tv_no_city));
				}
			} else {		
				Function.toastMsg(getApplicationContext(), errorString);
				errorString = null;
			}
		}

	}

	/**
	 * Loads the grouped city list. The cities are gathered on the worker thread, and onPostExecute
	 * puts them in ctlst, which the adapter holds, before notifying it.
	 */
	private class DataTask extends AsyncTask<String, Void, String> {
		/**
		 * Cancelling the dialog only dismisses it; the request keeps running and its results are
		 * still applied.
		 */
		final ProgressDialog pd = new ProgressDialog(cityActivity.this);
		JSONObject jobj=null;
		JSONArray  jArray=null;
		JSONArray  tArray=null;
		String errorString;
		List<NameValuePair> paramsList;
		int code=0;
		/**
		 * Rows are built off the UI thread and copied into ctlst only on success, so a failed load
		 * leaves the current list untouched.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			
			paramsList = new ArrayList<NameValuePair>();
			// Sends the stored mid and token, or empty strings if none are stored.
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		
		@Override
		protected String doInBackground(String... params) {
			String requery = null;

			requery=httpUtil.queryStringForPost("city_list2", paramsList);
			Log.i("", "tag sss sucss=="+requery);
			if (requery.equals("601")) {
				errorString = "601";
			} else {	
			    try{
				jobj = new JSONObject(requery);
				if(jobj.getInt("state")==0){			
					   code=jobj.getInt("code");
					   errorString="err";
					 }
				else{
			        jArray = jobj.getJSONArray("data");
			        int len=jArray.length();
			        // Each data entry is a letter group: "zim" is its index letter and "cities" is
			        // a string parsed as an array. A group with zim "B" holding city_id "3" gives
			        // the row c_id "3" and cpy "B", with isselect "1" if "3" is the stored id.
			        for(int i=0;i<len;i++){
			        	tArray=new JSONArray(jArray.getJSONObject(i).getString("cities").toString());
			        	int tlen=tArray.length();
			        	for(int j=0;j<tlen;j++){
			        		HashMap<String, Object> maplst=new HashMap<String, Object>();
							maplst.put("c_id", tArray.getJSONObject(j).getString("city_id").toString());
							maplst.put("cpy", jArray.getJSONObject(i).getString("zim").toString());
							maplst.put("cname", tArray.getJSONObject(j).getString("city_name").toString());
							if(isPreferences.getSp().getString("city_id", "").toString().equals(tArray.getJSONObject(j).getString("city_id").toString())){
								maplst.put("isselect", "1");
							}
							else{
								maplst.put("isselect", "0");
							}
							rows.add(maplst);
			        	}
			        		
			        }
				  }
			    }
			    catch(Exception e){
			    	errorString = getString(R.string.err_300);
			    }
		    }

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try{
			// Cleared before the checks below, so a location fix arriving later passes the
			// iDataTask == null test in onLocationChanged.
			iDataTask = null;
			if (pd.isShowing()) {
				pd.cancel();
			}

			if (errorString == null) {
				ctlst.clear();
				ctlst.addAll(rows);
				iCityListAdapter.notifyDataSetChanged();
					// The list can arrive after the location fix. In that case the automatic match
					// (first run only, as in onLocationChanged) runs here instead, since
					// onLocationChanged skipped it while iDataTask was still set.
					if(!local_city.equals("") && tv_back.getVisibility() == View.GONE){
						  initCitylist();
						}
			} else {
				// The server's code is passed along with the message; it stays 0 for "601" and for
				// parse failures.
				comFunction.toastMsg(errorString, cityActivity.this, code);

				errorString = null;
			}
			}catch(Exception e){
				
			}

		}

	}
}
