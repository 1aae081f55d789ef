/*
 * Shows the members of one group and, when the starting intent carries an "is_del" extra, lets the
 * user pick other members and remove them from the group. GetGroupMsTask posts the group id and
 * the search keyword to "group_members" and fills mlst, which FDListAdapter shows in lv_list. In
 * view mode, tapping a row opens a profile and the title-bar button opens the group chat screen.
 * In delete mode, taps toggle each row's gm_state, and the button joins the selected ids and runs
 * DelGroupMsTask. Each task field stays non-null while its task runs, so only one load and one
 * delete can be in flight at a time.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.FDListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class groupMListActivity extends Activity implements View.OnClickListener {
	private SharePreferences isPreferences;
	private TextView tv_back,tv_title,tv_add;
	private EditText et_search;
	private List<HashMap<String, Object>> mlst;
	private ListView lv_list;
	private FDListAdapter iFDListAdapter;
	/**
	 * Read from the "g_id" extra; sent as group_id by both tasks and passed on to the chat screen.
	 */
	private String g_id="";
	private String TAG="groupMList";
    /**
     * Non-null only while a load is running; onPostExecute sets it back to null.
     */
    private GetGroupMsTask iGetGroupMsTask;
	/**
	 * Null means view mode. Any value from the "is_del" extra switches the button label, the tap
	 * behaviour and the gm_state values given to rows.
	 */
	private String is_del=null;
	/**
	 * Filled by getSelectMs and sent as member_ids; for example, selected rows with ids 7 and 9
	 * give "7,9", and no selection leaves "".
	 */
	private String member_ids="";
	private DelGroupMsTask iDelGroupMsTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_mlist);
		
		this.isPreferences = new SharePreferences(this);
		
		this.tv_back = (TextView) this.findViewById(R.id.tv_back);
		this.tv_back.setOnClickListener(this);
		
		this.tv_title = (TextView) this.findViewById(R.id.tv_title);
		this.tv_add = (TextView) this.findViewById(R.id.tv_next);
		this.tv_add.setVisibility(View.VISIBLE);
		this.tv_add.setOnClickListener(this);
		this.g_id=this.getIntent().getExtras().getString("g_id");
		this.tv_title.setText(this.getIntent().getExtras().getString("g_title"));
		
		try {
			// getString returns null when the extra is absent, which keeps view mode.
			this.is_del=this.getIntent().getExtras().getString("is_del");
			
		} catch (Exception e) {
			is_del=null;
		}
		
	
		try {
			if(is_del==null)
				this.tv_add.setText(getString(R.string.tv_to_apply));
			else
				this.tv_add.setText(getString(R.string.tv_del_myq));
		} catch (Exception e) {
		}
		
		this.et_search = (EditText) this.findViewById(R.id.et_search);
		this.et_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action reloads the list; returning false
						// leaves the editor's default handling in place.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							getGroupMs();
						}
						return false;
					}
				});
		
		this.mlst = new ArrayList<HashMap<String, Object>>();
		this.lv_list = (ListView) this.findViewById(R.id.lv_list);
		this.lv_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {

						if(is_del==null){
							// A row whose id equals the stored "mid" is the user's own, so it
							// opens the personal screen instead of friendDesActivity.
							if (mlst.get(arg2).get("gm_id").toString()
									.equals(isPreferences.getSp().getString("mid", "")))
								startActivity(new Intent(groupMListActivity.this, personalDesActivity.class));
							else
								startActivity(new Intent(groupMListActivity.this,
										friendDesActivity.class).putExtra("m_id",
										mlst.get(arg2).get("gm_id").toString()).putExtra("m_type",
												mlst.get(arg2).get("gm_type").toString()));
						}else{
							// toggle selection of other members in delete mode
							if (!mlst.get(arg2).get("gm_id").toString()
									.equals(isPreferences.getSp().getString("mid", ""))){
								// Only rows other than the user's own reach this line, so the
								// states here are "0" or "1", and each tap flips one to the other.
								if(mlst.get(arg2).get("gm_state").toString().equals("0"))
									mlst.get(arg2).put("gm_state", "1");
								else
									mlst.get(arg2).put("gm_state", "0");
								iFDListAdapter.notifyDataSetChanged();
							}
						}
					}
				});
		// The adapter reads the same mlst object, binding gm_name to tv_fname and gm_map to
		// tv_fmap, so any in-place change to mlst needs notifyDataSetChanged.
		this.iFDListAdapter = new FDListAdapter(this,(GITMApplication)getApplication(),TAG,this.mlst,R.layout.friendlist_item3,new String[]{"gm_name","gm_map"},new int[]{R.id.tv_fname,R.id.tv_fmap});
		this.lv_list.setAdapter(iFDListAdapter);
		
		getGroupMs();
	}
	
	@Override
	protected void onResume() {
		// The search text is cleared before the reload so that the refreshed list is unfiltered.
		// Resetting the flag means one reload for each time it is set.
		if(this.isPreferences.getSp().getBoolean("group_list_resh",false)){
			this.et_search.setText("");
			this.et_search.clearFocus();
			this.isPreferences.updateSp("group_list_resh", false);
			getGroupMs();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void getGroupMs(){
        // Without a network, only a toast is shown and no request is made.
        if (!comFunction.isWiFi_3G(this))
            comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
        else {
	        // While a load is running, a new request is dropped, not queued.
	        if (this.iGetGroupMsTask==null){
	        	iGetGroupMsTask=new GetGroupMsTask();
	        	this.iGetGroupMsTask.execute();
	        }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_next:
			if(is_del==null)
				startActivity(new Intent(this, startGroupChatActivity.class).putExtra("g_id", g_id));
			else{
				getSelectMs();
				// With nothing selected, the user gets a toast and no request is sent.
				if(member_ids.equals("")){
					comFunction.toastMsg(
							getString(R.string.err_select_f_no), this, 0);
					
				}else
					delGroupMs();
			}
			break;
		default:
			break;
		}
	}
    
	// collects the ids of the selected members as a comma separated list
	private void getSelectMs(){
		member_ids="";
		int len=mlst.size();
		for(int i=0;i<len;i++){
			// Only state "1" counts. The user's own row is "2", so it is never included.
			if(mlst.get(i).get("gm_state").toString().equals("1")){
				if(!member_ids.equals(""))
					member_ids+=",";
				member_ids+=mlst.get(i).get("gm_id").toString();
			}
		}
	}
	
	public void delGroupMs(){
        if (!comFunction.isWiFi_3G(this))
            comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
        else {
	        if (this.iDelGroupMsTask==null){
	        	iDelGroupMsTask=new DelGroupMsTask();
	        	this.iDelGroupMsTask.execute();
	        }
        }
    }
	
	/**
	 * Posts member_ids and g_id to "del_groupmember". On success, it raises "group_des_resh" and
	 * closes this screen.
	 */
	private class DelGroupMsTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(groupMListActivity.this);
		JSONObject jobj = null;
		String errorString;
		int errcode=0;
		List<NameValuePair> paramsList;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(groupMListActivity.this.getString(
					R.string.tv_data_uping)); 
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// The parameters are built on the UI thread before the request, so member_ids is
			// captured as it stands when the task starts.
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("member_ids",member_ids));
			paramsList.add(new BasicNameValuePair("group_id", g_id));

		}

		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("del_groupmember",
					paramsList);
			// A raw reply of "601" is taken as a failure without parsing, and "601" itself becomes
			// the message.
			if (requery.equals("601")) {
				errorString = "601";
			} else
				try {
					jobj = new JSONObject(requery);

					// A state of 0 marks failure. Codes 201, 130, 102, 350 and 250 map to their
					// own strings, and any other code keeps "err". errcode goes to toastMsg.
					if (jobj.getInt("state") == 0) {
						errcode=jobj.getInt("code");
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
					// A reply that is not JSON, or that lacks "state" or "code", ends here with
					// err_300.
					errorString = getString(R.string.err_300);
				}

			// The outcome reaches onPostExecute through errorString and errcode, not through this
			// return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The reference is cleared before anything else, so a later tap can start a new delete
			// even if dismiss throws.
			iDelGroupMsTask = null;
			try {
				pd.dismiss();
				if (errorString == null){
					// Raises a flag for another screen to read and reload. This screen closes
					// instead of reloading itself.
					isPreferences.updateSp("group_des_resh", true);
					comFunction.toastMsg(getString(R.string.tv_del_fd_from_group_suss), groupMListActivity.this, 0);
					finish();

				} else{
					comFunction.toastMsg(errorString, groupMListActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
    
    /**
     * Loads the member list, filtered by the search box text, gathers it in the background thread
     * and puts it in mlst in onPostExecute.
     */
    private class GetGroupMsTask extends AsyncTask<String, Void, String> {
		/**
		 * GetGroupMsTask is guarded the same way as the delete task: it shows a cancelable
		 * progress dialog and maps error codes to strings in the same way.
		 */
		final ProgressDialog pd = new ProgressDialog(groupMListActivity.this);
		JSONObject jobj = null;
		JSONArray jArray = null;
		String errorString;
		int errcode=0;
		List<NameValuePair> paramsList;
		/**
		 * Rows are collected apart from mlst, so the list the adapter reads is only changed on the
		 * UI thread.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(groupMListActivity.this.getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("group_id",g_id));
			// The search box text goes as the keyword; after onResume clears it, the keyword is an
			// empty string.
			paramsList.add(new BasicNameValuePair("keyword", et_search.getText()
					.toString()));
		}

		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("group_members",
					paramsList);
			if (requery.equals("601")) {
				errorString = "601";
			} else
				try {
					jobj = new JSONObject(requery);

					if (jobj.getInt("state") == 0) {
						errcode=jobj.getInt("code");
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
						
					} else {
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						// The rows are gathered here; onPostExecute puts them in mlst.
						for (int i = 0; i < len; i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							// "0" unselected, "1" selected, "2" not selectable
							if(is_del!=null){
								map.put("gm_state", "0");
								if(jArray.getJSONObject(i).getString("m_id").toString().equals(isPreferences.getSp().getString("mid", "")))
									map.put("gm_state", "2");
							}else
								map.put("gm_state", "2");
							map.put("gm_id", jArray.getJSONObject(i).getString(
									"m_id").toString());
							map.put("gm_name", jArray.getJSONObject(i)
									.getString("m_nickname").toString());
							map.put("gm_map", jArray.getJSONObject(i)
									.getString("m_logo").toString());
							map.put("gm_type", jArray.getJSONObject(i)
									.getString("m_type").toString());
							rows.add(map);
						}
					}
				} catch (Exception e) {
					errorString = getString(R.string.err_300);
				}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared so that getGroupMs can start another load.
			iGetGroupMsTask = null;
			try {
				pd.dismiss();
				if (errorString == null){
					// The old rows are replaced, not appended to. On an error, mlst keeps its
					// previous content.
					mlst.clear();
					mlst.addAll(rows);
					iFDListAdapter.notifyDataSetChanged();
				}else{
					comFunction.toastMsg(errorString, groupMListActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
				Log.i("", "tag sss sucss errrrreer2==" + e.getMessage());
			}
		}
	}

}
