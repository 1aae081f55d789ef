/*
 * Shows a friend list fetched from the server and links to friend details, groups, search, adding
 * friends and group chat. onCreate wires the views, adds a floating letter TextView to the window
 * for the index bar and calls getFriends, which runs at most one GetFriendsTask at a time. The
 * task posts the stored mid and mtoken, flattens the returned groups into row maps, and
 * onPostExecute swaps them into myflst, the list that the adapter and the item click handler
 * share, then stores each friend through AppContext. onResume fetches again when either of two
 * preference flags is set, and clears that flag.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvobex.db.Userinfos;
import com.calvobex.function.AppContext;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.FDListAdapter;
import com.calvobex.wgt.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * my friends
 * */
public class myfriendsActivity 
	 extends Activity 
	 implements  OnClickListener{

	private FDListAdapter 					iFDListAdapter;
	private TextView 						tv_back,tv_title;
	private TextView                        mDialogText;
	private SideBar 						indexBar;
	private ListView lv_myflist;
	private RelativeLayout rl_more;
	//userInfoPreference
	private SharePreferences 		isPreferences;
	/**
	 * Non-null while a fetch is running; getFriends checks it so that a second call is ignored,
	 * and onPostExecute sets it back to null.
	 */
	private GetFriendsTask iGetFriendsTask;
	/**
	 * Backing list for the adapter, read by the item click handler and refilled in onPostExecute;
	 * it is only changed in place with clear and addAll, so the adapter keeps holding the same
	 * list object.
	 */
	private List<HashMap<String,Object>> myflst;

	/**
	 * Built lazily by initPopWindow on the first tap of rl_more and reused after that.
	 */
	private PopupWindow		popupWindow;

	private LinearLayout ll_my_groups;
    
	/**
	 * Kept as a field so that onDestroy can remove mDialogText, which is added straight to the
	 * window rather than placed in the layout.
	 */
	private WindowManager mWindowManager;
	
	private String TAG = "myfriends";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfriends);
		
		 isPreferences = new SharePreferences(myfriendsActivity.this);
		
		 tv_back=(TextView)findViewById(R.id.tv_back);
		 tv_back.setOnClickListener(this);
		 
		 tv_title=(TextView)findViewById(R.id.tv_title);
		 tv_title.setText(getString(R.string.tv_myfriends));
		 
		 rl_more=(RelativeLayout)findViewById(R.id.rl_more);
		 rl_more.setOnClickListener(this);
		 
		 ll_my_groups=(LinearLayout)findViewById(R.id.ll_my_groups);
		 ll_my_groups.setOnClickListener(this);
		 
		 myflst =  new ArrayList< HashMap<String,Object> >();

		 lv_myflist = (ListView) findViewById(R.id.lv_myflist);
		 lv_myflist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			    // The position arg2 is used as an index into myflst, and the f_id and f_type
			    // values come from the maps built in doInBackground.
			    startActivity( new Intent(myfriendsActivity.this,friendDesActivity.class).
                       putExtra("act_from", "myfriend").
                       putExtra("m_id",myflst.get(arg2).get("f_id").toString()).
                       putExtra("m_type",myflst.get(arg2).get("f_type").toString())

						);
			}});

		 // The key array and the id array line up by position, pairing f_py with tv_fpy, f_name
		 // with tv_fname and f_map with tv_fmap.
		 iFDListAdapter = new FDListAdapter(myfriendsActivity.this,
				  (GITMApplication)getApplication(),TAG,myflst,
				  R.layout.friendlist_item, new String[]{"f_py", "f_name","f_map"},
				            new int[]{R.id.tv_fpy,R.id.tv_fname,R.id.tv_fmap});
		 
		lv_myflist.setAdapter(iFDListAdapter);
		

		/**索引字母条**/
        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setListView(lv_myflist);
        // The overlay starts invisible, and the flags below keep it from taking touches or focus,
        // so taps still reach the list under it.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Each addView here is matched by the removeView in onDestroy.
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);

		getFriends();

	}

   @Override
   public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
   }

   @Override
   protected void onDestroy() {
	    mWindowManager.removeView(mDialogText);
	    super.onDestroy();
   }
	/**获取我的好友列表**/
	public void getFriends(){

		// Without a network the user gets a toast and no task starts, so the list keeps whatever
		// it already shows.
		if(!comFunction.isWiFi_3G(myfriendsActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), myfriendsActivity.this, 0); return;
		}

		if(iGetFriendsTask == null){
			iGetFriendsTask = new GetFriendsTask();
			iGetFriendsTask.execute();
		}
	}
	/**获取我的好友列表**/
	private class GetFriendsTask extends AsyncTask<String, Void, String>{

		/**
		 * Created along with the task object, which getFriends builds on the UI thread, and
		 * dismissed in onPostExecute.
		 */
		final ProgressDialog 			pd = new ProgressDialog(myfriendsActivity.this);
		List<NameValuePair>paramsList;
		JSONObject jobj = null;
		JSONArray  jArray = null,tArray = null;
		String errorString;
		Userinfos[] mUserinfos = null;
		/**
		 * Server code passed to toastMsg on failure; it stays 0 unless the server replied with
		 * state 0.
		 */
		int errcode = 0;
		/**
		 * Filled on the background thread and read only in onPostExecute, after doInBackground has
		 * finished.
		 */
		List<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
	        pd.setMessage(myfriendsActivity.this.getString(R.string.tv_data_loading));
	        pd.setCancelable(true);
	        pd.show();
	        errorString = null;
	        paramsList = new ArrayList<NameValuePair>();
	        // A missing mid or mtoken is sent as an empty string rather than left out.
	        paramsList.add( new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
	        paramsList.add( new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
		}
		
		@Override
		protected String doInBackground(String... arg0) {

			String requery =  httpUtil.queryStringForPost("my_friends", paramsList);
			Log.i("", "tag sss sucss errrrreer=="+requery);

			// A reply of "601" becomes the error text itself and is later shown as is by toastMsg.
			if( requery.equals("601")){
				errorString  = "601";
			}else{
				try {
					jobj = new JSONObject(requery);
					// State 0 means failure. The text starts as "err" and is replaced by a
					// localized message only for codes 201, 130, 102, 350 and 250; for example,
					// code 400 would show "err".
					if( jobj.getInt("state")==0) { 
						errcode = jobj.getInt("code");
						errorString = "err";
						if( jobj.getInt("code") == 201 ) errorString = getString(R.string.err_201);
						if( jobj.getInt("code") == 130 ) errorString = getString(R.string.err_130);
						if( jobj.getInt("code") == 102 ) errorString = getString(R.string.err_102);
						if( jobj.getInt("code") == 350 ) errorString = getString(R.string.err_350);
						if( jobj.getInt("code") == 250 ) errorString = getString(R.string.err_250);

					}else{ 
					   // Any state other than 0 is treated as success; data holds groups, each
					   // with a friend_fpys value and a friends list.
					   jArray = jobj.getJSONArray("data");
				       int len = jArray.length();
					   // The rows are gathered here; onPostExecute puts them in the list. If
					   // parsing fails, the catch below reports the error and the list stays as it was.

                        mUserinfos  = new Userinfos[len];

				       for(int i = 0 ;i < len;i ++){
				    	   // "friends" is read as a string and parsed again, so it must hold JSON
				    	   // array text. A missing key throws into the catch below.
				    	   tArray = new JSONArray(jArray.getJSONObject( i ).getString("friends").toString());

				    	   int tlen = tArray.length();
				
					       for(int j = 0 ;j < tlen;j ++){

				    	      HashMap<String, Object> map = new HashMap<String, Object>();
				    	      // Each friend in a group takes that group's friend_fpys as f_py, so
				    	      // a group with three friends yields three rows that share one f_py.
				    	      map.put("f_py", jArray.getJSONObject( i ).getString("friend_fpys").toString());
				              map.put("f_id",tArray.getJSONObject( j ).getString("friend_id").toString());
				              map.put("f_name", tArray.getJSONObject( j ).getString("friend_name").toString());
				              map.put("f_map", tArray.getJSONObject( j ).getString("friend_logo").toString());
                              map.put("f_type", tArray.getJSONObject( j ).getString("friend_type").toString());
				              rows.add(map);
						   }

				       }

				     }

				} catch (Exception e) {
					// Any exception in the parsing, such as a missing key or malformed JSON, ends
					// up here with the same err_300 message and errcode left at 0.
					errorString = getString(R.string.err_300);
					Log.i("", "tag sss sucss errrrreer=="+e.getMessage());
				}
			}
			// The result is always null; the outcome reaches onPostExecute through the
			// errorString, rows and errcode fields instead.
			return null;
			
		}
		@Override 
		protected void onPostExecute(String result) {
			// Cleared before anything else, so a later getFriends can start a new task even if the
			// rest of this method throws.
			iGetFriendsTask = null;
			try{
				pd.dismiss();
				// A null errorString marks success. The rows then replace the list and are written
				// through insertOrReplaceUserInfos on the UI thread, one call per friend.
				if(errorString == null) { myflst.clear(); myflst.addAll(rows); iFDListAdapter.notifyDataSetChanged();
                    int len = myflst.size();

                    for(int i = 0 ;i < len;i ++) {
                        AppContext.getInstance().insertOrReplaceUserInfos
                                (
                                        myflst.get(i).get("f_id").toString(),
                                        myflst.get(i).get("f_name").toString(),
                                        myflst.get(i).get("f_map").toString(),
                                        myflst.get(i).get("f_type").toString()
                                );

                    }
                }else{
					// The error text is cleared after the toast, and each new task also resets it
					// in onPreExecute.
					comFunction.toastMsg(errorString, myfriendsActivity.this, errcode);errorString = null;
				}

			}catch (Exception e) {
			}
			
		} 
		
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		// Back closes the screen, rl_more toggles the dropdown menu and ll_my_groups opens the
		// groups screen.
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.rl_more:
			pwDialog();
			break;
		case R.id.ll_my_groups:	
			startActivity( new Intent(myfriendsActivity.this,myGroupsActivity.class));
			break;
		default:
			break;
		}
		
	}
	/**
	 * Each flag triggers a fetch and is then reset so it fires once. If both are set and a network
	 * is present, the second getFriends finds the first task still running and does nothing.
	 */
	@Override
	protected void onResume() {
		/**重新载入**/
		 if( isPreferences.getSp().getBoolean("myfriends_reload", false)  ){
			 getFriends();
			 isPreferences.updateSp("myfriends_reload", false);
		 }
		 if( isPreferences.getSp().getBoolean("isaddfriend", false)  ){
			 getFriends();
			 isPreferences.updateSp("isaddfriend", false);
		 }
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * Toggles the menu: a tap shows it under rl_more if it is hidden and dismisses it if it is
	 * showing.
	 */
	private void pwDialog() {
		if( popupWindow==null)initPopWindow();
		if( !popupWindow.isShowing())
		popupWindow.showAsDropDown(rl_more, 0, 0);
		else popupWindow.dismiss();
	}
	/**
	 * Builds the dropdown with three entries. Each entry dismisses the popup before starting its
	 * activity, so the menu is closed when the user comes back.
	 */
	public void initPopWindow() {

		  View popView = LayoutInflater.from(myfriendsActivity.this).inflate(R.layout.more_popw3, null); 
	
		  TextView tv_search_friend = (TextView)popView.findViewById(R.id.tv_search_friend) ;
		  tv_search_friend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				startActivity( new Intent(myfriendsActivity.this,searchmyfriendsActivity.class));
			 }
		  });
		  
		  TextView tv_add_friend = (TextView)popView.findViewById(R.id.tv_add_friend) ;
		  tv_add_friend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				startActivity( new Intent(myfriendsActivity.this,searchfriendActivity.class));
			 }
		  });
		  TextView tv_qunliao = (TextView)popView.findViewById(R.id.tv_qunliao) ;
		  tv_qunliao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				startActivity( new Intent(myfriendsActivity.this,startGroupChatActivity.class));
			 }
		  });
		   /**新建popw窗口**/
		  popupWindow  =   new PopupWindow(popView,
				  LayoutParams.WRAP_CONTENT, 
				  LayoutParams.WRAP_CONTENT, true);
		  popupWindow.setFocusable(true);
		  
		  // Outside touches are not passed through to the window behind while the popup is up.
		  popupWindow.setOutsideTouchable(false);
		  // A background drawable is set so that an outside touch or the back key can dismiss the
		  // popup; a transparent color draws nothing visible.
		  popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		  
	}
	

}
