/*
 * Lets the user pick friends from a list loaded from the server and indexed by letter, then either
 * create a new group chat with them or add them to an existing group. onCreate reads the optional
 * group id and preselected member id from the intent, wires the list, side index bar and search
 * box, and starts GetFriendsTask, which fills myflst (and, on its first success, savelst). Row
 * taps change each row's f_isselect flag. The confirm button gathers the flagged ids into
 * friend_ids and starts SetGroupFriendsTask, which posts them and then opens the new chat or
 * closes the screen. Each task reference is non-null only while its task runs, so at most one
 * fetch and one send run at a time.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.calvobex.db.Groupinfos;
import com.calvobex.function.AppContext;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.FDListAdapter;
import com.calvobex.wgt.SideBar;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles only the back and confirm header buttons in onClick; the list, search box and index bar
 * use their own listeners.
 */
public class startGroupChatActivity extends Activity implements OnClickListener {

	/**
	 * Supplies the stored mid and mtoken sent with every request, and receives the group refresh
	 * flags after a successful add.
	 */
	private SharePreferences isPreferences;
	private String TAG = "myfriends";
	private TextView tv_back, tv_title, tv_send;
	private ListView lv_myflist;
	private SideBar indexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	
	// 缓存所有列表上的数据
	private List<HashMap<String, Object>> myflst;
	/**
	 * Holds the first successfully loaded list, which is copied back into myflst when a search is
	 * submitted with blank text.
	 */
	private List<HashMap<String, Object>> savelst;
	
	private FDListAdapter iFDListAdapter;
	private PopupWindow popupWindow;
	private GetFriendsTask			iGetFriendsTask;
	private SetGroupFriendsTask		iSetGroupFriendsTask;
	
	private EditText et_search;
	/**
	 * Comma-separated ids of the selected friends, rebuilt by getSelectFriends before each send;
	 * empty means nothing was chosen.
	 */
	private String friend_ids="";
	
	/**
	 * Null means a new group chat is created; otherwise the chosen friends are added to this
	 * group, and both requests switch endpoint.
	 */
	private String g_id=null;
	/**
	 * Its row is locked at state 2, and its id is appended to friend_ids when the send request is
	 * built.
	 */
	private String has_mid=null;//已经被选中邀请的ID
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startgroupchat);
		isPreferences = new SharePreferences(this);
		
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView)findViewById(R.id.tv_title);
		
		tv_send = (TextView)findViewById(R.id.tv_next);
		tv_send.setVisibility(View.VISIBLE);
		tv_send.setText(getString(R.string.tv_yes));
		tv_send.setOnClickListener(this);
		
		
		// getExtras returns null when the intent carries no extras; the resulting exception is
		// caught and treated as no value.
		try{
			g_id = this.getIntent().getExtras().getString("g_id");
		}catch(Exception e){
			g_id=null;
		}
		
		try{
			has_mid = this.getIntent().getExtras().getString("has_mid");
		}catch(Exception e){
			has_mid=null;
		}
		
		if(g_id==null){
			tv_title.setText(getString(R.string.tv_startgroupchat));
		}else{
			tv_title.setText(getString(R.string.tv_select_fd_to_group));
		}
		
		myflst = new ArrayList<HashMap<String, Object>>();
		savelst = new ArrayList<HashMap<String, Object>>();
		savelst.clear();
		et_search = (EditText)findViewById(R.id.et_search);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submitting blank text restores the first full list without a request. Any other
				// text triggers a refetch, and GetFriendsTask reads that text from et_search as
				// the keyword. A submit made while a fetch is still running is ignored.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					if(et_search.getText().toString().trim().equals("")){
						copyList(savelst,myflst);
						iFDListAdapter.notifyDataSetChanged();
					}else{
						Log.i("", "tag sss sucss errrrreer2=="+0);
						Log.i("", "tag sss sucss errrrreer2=="+1);
						if (iGetFriendsTask == null) {
							iGetFriendsTask = new GetFriendsTask();
							iGetFriendsTask.execute();
						}
					}
				}
				return false;
			}
		});
		
		myflst = new ArrayList<HashMap<String, Object>>();
		savelst = new ArrayList<HashMap<String, Object>>();
		lv_myflist = (ListView)findViewById(R.id.lv_myflist);
		lv_myflist.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Rows flagged 2 are existing members or the preselected id and cannot be toggled;
				// other rows flip between 0 and 1, and the adapter redraws the mark.
				if(!myflst.get(position).get("f_isselect").toString().equals("2")){
					if(myflst.get(position).get("f_isselect").toString().equals("0"))
						myflst.get(position).put("f_isselect", "1");
					else
						myflst.get(position).put("f_isselect", "0");
					iFDListAdapter.notifyDataSetChanged();
				}
				
			}
		});
		// The adapter is bound to the myflst object itself, so copyList must change that list in
		// place for notifyDataSetChanged to show new rows.
		iFDListAdapter = new FDListAdapter(startGroupChatActivity.this,
				(GITMApplication)this.getApplication(), TAG, myflst, R.layout.friendlist_item2,  
				new String[]{"f_py","f_name","f_map"},
				new int[]{R.id.tv_fpy,R.id.tv_fname,R.id.tv_fmap});
		lv_myflist.setAdapter(iFDListAdapter);
		
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setListView(lv_myflist);
		
		// listview上的悬浮按钮
		mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The letter overlay is added straight to the window manager as non-focusable and
		// non-touchable, so it floats over the list without taking input; SideBar receives it as
		// its text view.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,  
			WindowManager.LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_FOCUSABLE| LayoutParams.FLAG_NOT_TOUCHABLE,
			PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);

		indexBar.setTextView(mDialogText);
		
		getFriends();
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
	protected void onDestroy() {
		// Removes the overlay added in onCreate; it belongs to the window manager rather than the
		// activity layout, so it does not go away with the activity's views.
		mWindowManager.removeView(mDialogText);
		super.onDestroy();
	}
	
	/**
	 * Clears tlst and refills it with the same map objects from flst, so both lists share row maps
	 * and a selection made through one is seen in the other until a later load replaces the maps.
	 */
	private void copyList(List<HashMap<String, Object>> flst,List<HashMap<String, Object>> tlst){
		Log.i("", "tag sss==sss==oone");
		int len = flst.size();
		tlst.clear();
		for(int i=0;i<len;i++){
			tlst.add(flst.get(i));
		}
		Log.i("", "tag sss sucss errrrreer2=="+2000);
	}
	/**
	 * Without a network only a toast is shown; the null check keeps a second fetch from starting
	 * while one is in flight.
	 */
	public void getFriends() {
		// 检测是否有网络连接
		if (!comFunction.isWiFi_3G(startGroupChatActivity.this))
			comFunction.toastMsg(getString(R.string.err_not_netlink), startGroupChatActivity.this, 0);
		else if (iGetFriendsTask == null) {
			iGetFriendsTask = new GetFriendsTask();
			iGetFriendsTask.execute();
		}
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
			
		case R.id.tv_next:
			// friend_ids is built only from the rows currently shown, so selections made on a list
			// that a later search replaced are not included.
			getSelectFriends();
			if(friend_ids.equals(""))
				comFunction.toastMsg(getString(R.string.err_select_f_no), startGroupChatActivity.this, 0);
			else
				setGroupFriends();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Example: rows with f_isselect 1, 0, 1 and ids a, b, c give friend_ids "a,c"; rows flagged 2
	 * are skipped.
	 */
	private void getSelectFriends(){
		friend_ids="";
		int len = myflst.size();
		for(int i=0;i<len;i++){
			if(myflst.get(i).get("f_isselect").toString().equals("1")){
				if(!friend_ids.equals(""))
					friend_ids=friend_ids+",";
				friend_ids=friend_ids+myflst.get(i).get("f_id").toString();
			}
		}
	}
	
    /**
     * Applies the same network check and single-run guard as getFriends, this time to the send
     * request.
     */
    public void setGroupFriends() {
		// 检测是否有网络连接
		if (!comFunction.isWiFi_3G(startGroupChatActivity.this))
			comFunction.toastMsg(getString(R.string.err_not_netlink), startGroupChatActivity.this, 0);
		else if (iSetGroupFriendsTask == null) {
			iSetGroupFriendsTask = new SetGroupFriendsTask();
			iSetGroupFriendsTask.execute();
		}
    }
	
	/*
	 * 取得朋友
	 */
	private class GetFriendsTask extends AsyncTask<String, Void, String> {
		/**
		 * Rows are built here in the background and copied into the activity's lists only in
		 * onPostExecute, so a failed or partial parse never reaches the screen.
		 */
		private List<HashMap<String, Object>> tmplst;
		final ProgressDialog pd = new ProgressDialog(startGroupChatActivity.this);
		JSONObject jobj = null;
		String act_name="my_friends";
		JSONArray jArray = null,tArray=null;
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		
		
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			tmplst = new ArrayList<HashMap<String, Object>>();
			errorString = null;

			// 初始化参数
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			// The current search text is sent as keyword, so the startup load uses whatever the
			// box holds at that moment.
			paramsList.add(new BasicNameValuePair("keyword", et_search.getText().toString()));
			
			// With a group id, the server is asked for friends together with their has_joined flag
			// for that group.
			if(g_id==null){
				act_name="my_friends";
			}else{
				act_name="my_friends_togroup";
				paramsList.add(new BasicNameValuePair("group_id", g_id));
			}
			Log.i("", "tag sss sucss errrrreer2=="+2);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(act_name, paramsList);
			
			Log.i("", "tag sss==sss==02="+requery);
			Log.i("", "tag sss sucss errrrreer2=="+2);
			// A raw "601" reply is kept as the error string and later shown unchanged.
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try {
					jobj = new JSONObject(requery);
					Log.i("", "tag sss sucss errrrreer2=="+22);
					// A nonzero state is success. A zero state carries a code that is mapped to a
					// string resource below; codes not listed leave the text "err".
					if (jobj.getInt("state") != 0) {
						Log.i("", "tag sss sucss errrrreer2=="+23);
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						tmplst.clear();
						Log.i("", "tag sss sucss errrrreer2=="+0);
						for (int i = 0; i < len; i++) {
							// Each data entry is one index group. Its friends field is read as
							// text and parsed as an array, and each friend becomes one row tagged
							// with the group's friend_fpys. Example: an entry with friend_fpys "B"
							// and three friends yields three rows whose f_py is "B".
							tArray = new JSONArray(jArray.getJSONObject(i).getString("friends").toString());
							int tlen = tArray.length();
							for(int j=0;j<tlen;j++){
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("f_isselect", "0");//0未选中，1为已经选中,2已经为该群组成员
								
								if(g_id!=null&&tArray.getJSONObject(j).getString("has_joined").toString().equals("1")){
									map.put("f_isselect", "2");
								}
								// These checks only raise the flag to 2, so either condition is
								// enough to lock the row.
								if(has_mid!=null&&tArray.getJSONObject(j).getString("friend_id").toString().equals(has_mid)){
									map.put("f_isselect", "2");
								}
								map.put("f_py", jArray.getJSONObject(i).getString("friend_fpys").toString());
								map.put("f_id", tArray.getJSONObject(j).getString("friend_id").toString());
								map.put("f_name", tArray.getJSONObject(j).getString("friend_name").toString());
								map.put("f_map", tArray.getJSONObject(j).getString("friend_logo").toString());
								map.put("f_type", tArray.getJSONObject(j).getString("friend_type").toString());
								
								tmplst.add(map);
							}
						}
						Log.i("", "tag sss sucss errrrreer2=="+23);
					} else {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if (jobj.getInt("code") == 130)
							errorString = getString(R.string.err_130);
						if (jobj.getInt("code") == 102)
							errorString = getString(R.string.err_102);
						if (jobj.getInt("code") == 350)
							errorString = getString(R.string.err_350);
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
					}
				} catch (Exception e) {
					// Any parse failure, including a missing key, reports err_300, and the partly
					// filled tmplst is then never applied.
					errorString = getString(R.string.err_300);
					Log.i("", "tag sss sucss errrrreer=="+e.getMessage());
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that a new fetch can start even if the code below throws.
			iGetFriendsTask = null;
			
			Log.i("", "tag sss sucss errrrreer2=="+24);
			try {
				pd.dismiss();
				Log.i("", "tag sss sucss errrrreer2=="+25);
				if (errorString == null) {
					// savelst is filled only on the first success, so later keyword results never
					// overwrite the full list used for blank searches.
					if (savelst.size() == 0)
						copyList(tmplst, savelst);
					copyList(tmplst, myflst);
					
					iFDListAdapter.notifyDataSetChanged();
					
					int len=myflst.size();
					// Each loaded friend's id, name, logo and type are written to the app-wide
					// user info store through AppContext.
					for(int i=0;i<len;i++){	
						AppContext.getInstance().insertOrReplaceUserInfos(
								myflst.get(i).get("f_id").toString(),
								myflst.get(i).get("f_name").toString(),
								myflst.get(i).get("f_map").toString(),
								myflst.get(i).get("f_type").toString());
					}
				} else {
					comFunction.toastMsg(errorString, startGroupChatActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
				Log.i("", "tag sss sucss errrrreer2=="+e.getMessage());
			}
		}
	}
	
	/*
	 * 设置组成员
	 */
	private class SetGroupFriendsTask extends AsyncTask<String, Void, String> {
		/**
		 * Posts friend_ids either to create a group or to extend g_id; group_id and group_name are
		 * set only from a successful reply.
		 */
		final ProgressDialog pd = new ProgressDialog(startGroupChatActivity.this);
		JSONObject jobj = null;
		String act_name="initiate_groupchat";
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		
		String group_name,group_id;
		
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;

			// 初始化参数
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			// has_mid is added here rather than through selection; with ids 5 and 9 selected and
			// has_mid 3, the request sends "5,9,3".
			if(has_mid!=null)
				friend_ids=friend_ids+","+has_mid;
			paramsList.add(new BasicNameValuePair("friend_ids", friend_ids));
			if(g_id==null){
				act_name="initiate_groupchat";
			}else{
				act_name="add_friend_togroup";
				paramsList.add(new BasicNameValuePair("group_id", g_id));
			}
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(act_name, paramsList);

			if(requery.equals("601")){
				errorString = "601";
			}else{
				try {
					jobj = new JSONObject(requery);
					if (jobj.getInt("state") != 0) {
						// On success, data is read as text and reparsed as an object holding the
						// group's id and name. Both endpoints read the same keys, so a reply
						// without them falls into the catch and reports err_300.
						jobj = new JSONObject(jobj.getString("data"));
						group_id=jobj.getString("group_id").toString();
						group_name=jobj.getString("group_name").toString();
					} else {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if (jobj.getInt("code") == 130)
							errorString = getString(R.string.err_130);
						if (jobj.getInt("code") == 102)
							errorString = getString(R.string.err_102);
						if (jobj.getInt("code") == 350)
							errorString = getString(R.string.err_350);
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
					}
				} catch (Exception e) {
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			iSetGroupFriendsTask = null;
			
			try {
				pd.dismiss();
				if (errorString == null) {
					// A new group is stored locally, and the chat is opened through RongIM after
					// this screen finishes. Adding to an existing group instead sets the
					// group_list_resh and group_des_resh preference flags, shows a success toast
					// and closes the screen.
					if(g_id == null){
						Groupinfos groupinfos = new Groupinfos();
						groupinfos.setGroupname(group_name);
						groupinfos.setGroupId(group_id);
						AppContext.getInstance().insertOrReplaceGroupinfos(groupinfos);
						finish();
						RongIM.getInstance().startGroupChat(startGroupChatActivity.this, group_id, group_name);
					}else{
						isPreferences.updateSp("group_list_resh", true);
						isPreferences.updateSp("group_des_resh", true);
						comFunction.toastMsg(getString(R.string.tv_add_fd_to_group_suss), startGroupChatActivity.this, 0);
						finish();
					}
				}else {
					comFunction.toastMsg(errorString, startGroupChatActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
}
