/*
 * Shows the profile of another member, whose id and numeric type arrive as intent extras, and lets
 * the signed-in user act on it. onCreate reads the extras, shows or hides views by type, then
 * calls getData, which starts GetDesTask to fetch the profile and fill the views. Taps start one
 * of four more AsyncTasks, for the actions collect_*, create_order, start_chart and remark_friend.
 * Each is guarded by a field that is non-null while it runs and reset in its onPostExecute. Every
 * task shows a progress dialog and builds form parameters from the stored "mid" and "mtoken"
 * preferences in onPreExecute, posts them and maps the JSON reply to an error string in
 * doInBackground, then updates the UI or toasts that error.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.ralbevia.net.HttpUtil;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class friendDesActivity extends Activity implements View.OnClickListener{
	private TextView tv_back,tv_title,tv_tochart,tv_guyong,tv_mrole,tv_address_one,tv_mname,tv_sign,tv_pjprice;
	private ImageView iv_personal_bg,iv_logo,iv_gmap_one,iv_gmap_two,iv_gmap_three,iv_more,iv_six,iv_pjprice_line,iv_coll;
	private LinearLayout ll_personal_dtai,ll_pjprice;
	/**
	 * m_id and m_type come from the intent extras; m_type must be one of "0" to "5" because it
	 * indexes roles and picks the request action in the tasks.
	 */
	private String m_id,m_type;
	/**
	 * Display names indexed by m_type; index 0 is empty, so type 0 gets no role label.
	 */
	private String[] roles;
	
	private GetDesTask iGetDesTask;
	/**
	 * c_state, dis_map and m_logo are written on GetDesTask's background thread and read later by
	 * click handling. c_state "0" selects icon_uncollect, and ToCollTask flips it after each
	 * success. dis_map and m_logo stay empty until a load succeeds, which keeps their tap targets
	 * inert.
	 */
	private String c_state="0",dis_map="",m_logo="";
	private ToCollTask iToCollTask;
	private ToOrderTask iToOrderTask;

	private RelativeLayout rl_more;
	/**
	 * Non-empty only when the caller passed an "act_from" extra; only then is rl_more shown.
	 */
	private String act_from = "";
	private ToSetFCTask iToSetFCTask;
	private TobeFriendTask iTobeFriendTask;
	private PopupWindow popupWindow;
	private Dialog mBZDialog;
	/**
	 * Holds the session values "mid" and "mtoken"; an empty "mtoken" is treated as signed out
	 * throughout.
	 */
	private SharePreferences isPreferences;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_des);
		isPreferences = new SharePreferences(this);
		
		// getExtras() must be non-null and carry both keys; m_type is parsed to an int below.
		m_id = getIntent().getExtras().getString("m_id");
		m_type = getIntent().getExtras().getString("m_type");
		
		
		rl_more = (RelativeLayout)findViewById(R.id.rl_more);
		rl_more.setOnClickListener(this);
		// Hidden by default; the block below reveals it only for a non-empty act_from.
		rl_more.setVisibility(View.GONE);
		// If the extra is missing, getString returns null and equals throws, so the catch leaves
		// act_from empty and rl_more stays hidden.
		try{
			act_from = getIntent().getExtras().getString("act_from");
			if(act_from.equals("")){
				rl_more.setVisibility(View.GONE);
			}else{
				rl_more.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			act_from="";
		}
		
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_friend_des));
		
		
		iv_personal_bg = (ImageView)findViewById(R.id.iv_personal_bg);
		iv_coll = (ImageView)findViewById(R.id.iv_coll);
		iv_coll.setOnClickListener(this);
		iv_logo = (ImageView)findViewById(R.id.iv_logo);
		iv_logo.setOnClickListener(this);
		
		iv_six = (ImageView)findViewById(R.id.iv_six);
		
		roles = new String[]{"",getString(R.string.tv_pinpaishang),getString(R.string.tv_shejishi),getString(R.string.tv_xiangmujili),
				getString(R.string.tv_guanjia),getString(R.string.tv_gongzhang)};
		tv_mrole = (TextView)findViewById(R.id.tv_mrole);
		// Integer.parseInt(m_type) must give 0 to 5, e.g. "2" shows the third entry; any other
		// value throws here and stops onCreate.
		tv_mrole.setText(roles[Integer.parseInt(m_type)]);
		tv_address_one = (TextView)findViewById(R.id.tv_address_one);
		tv_mname = (TextView)findViewById(R.id.tv_mname);
		tv_sign = (TextView)findViewById(R.id.tv_sign);
		
		ll_pjprice  = (LinearLayout)findViewById(R.id.ll_pjprice);
		iv_pjprice_line = (ImageView)findViewById(R.id.iv_pjprice_line);
		tv_pjprice = (TextView)findViewById(R.id.tv_pjprice);
		// Only type "2" shows the ll_pjprice row, which GetDesTask fills from m_jprice.
		if(m_type.equals("2")){
			ll_pjprice.setVisibility(View.VISIBLE);
			iv_pjprice_line.setVisibility(View.VISIBLE);
		}else{
			ll_pjprice.setVisibility(View.GONE);
			iv_pjprice_line.setVisibility(View.VISIBLE);
		}
		
		if(m_type.equals("1")){
			iv_six.setVisibility(View.GONE);
		}
		
		ll_personal_dtai = (LinearLayout)findViewById(R.id.ll_personal_dtai);
		ll_personal_dtai.setOnClickListener(this);
		iv_gmap_one = (ImageView)findViewById(R.id.iv_gmap_one);
		iv_gmap_two = (ImageView)findViewById(R.id.iv_gmap_two);
		iv_gmap_three = (ImageView)findViewById(R.id.iv_gmap_three);
		iv_more = (ImageView)findViewById(R.id.iv_more);
		// Gallery thumbnails start invisible; GetDesTask reveals one per entry in dis_map.
		iv_gmap_one.setVisibility(View.INVISIBLE);
		iv_gmap_two.setVisibility(View.INVISIBLE);
		iv_gmap_three.setVisibility(View.INVISIBLE);
		iv_more.setVisibility(View.INVISIBLE);
		
		
		tv_tochart = (TextView)findViewById(R.id.tv_tochart);
		tv_tochart.setOnClickListener(this);
		tv_guyong = (TextView)findViewById(R.id.tv_guyong);
		tv_guyong.setOnClickListener(this);
		// Types "0" and "5" hide the role label, ll_personal_dtai, the price row, iv_coll and
		// tv_guyong, and tv_tochart gets the chat text. GetDesTask also skips c_state and dis_map
		// for these types.
		if(m_type.equals("0") || m_type.equals("5")){
			tv_guyong.setVisibility(View.GONE);
			tv_tochart.setText(getString(R.string.tv_tochat));
			ll_personal_dtai.setVisibility(View.GONE);
			ll_pjprice.setVisibility(View.GONE);
			iv_pjprice_line.setVisibility(View.GONE);
			iv_coll.setVisibility(View.INVISIBLE);
			tv_mrole.setVisibility(View.GONE);
		}
				
		
		// Runs after every view is bound, since the task's onPostExecute writes into them.
		getData();
		
	}
	/**
	 * Starts GetDesTask only when a network is available and no load is running. iGetDesTask is
	 * cleared in onPostExecute, so a call during a load does nothing.
	 */
	public void getData(){
		if(!comFunction.isWiFi_3G(friendDesActivity.this)){
    		comFunction.toastMsg(getString(R.string.err_not_netlink),friendDesActivity.this,0);
    	}else{
    		if(iGetDesTask == null){
    			iGetDesTask = new GetDesTask();
    			iGetDesTask.execute();
    		}
    	}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_back:
			finish();
			break;
		// rl_more can be tapped only when act_from was given, since it stays hidden otherwise.
		case R.id.rl_more:
			pwDialog();
			break;
		case R.id.iv_coll:
			// Collect, chat and tv_guyong all need a session; with an empty "mtoken" they open
			// loginActivity instead.
			if(isPreferences.getSp().getString("mtoken", "").equals("")){
            	startActivity(new Intent(this, loginActivity.class));
            }else{
            	toColl();
            }
			break;
		case R.id.iv_logo:
			// m_logo is empty until GetDesTask succeeds, so the viewer opens only for a loaded
			// logo, as a one-item array starting at index 0.
			if(!m_logo.equals("")){
				try{
					Intent intent = new Intent(this, imagesActivity.class);
					intent.putExtra("image_index", 0);
					intent.putExtra("image_urls",new String[]{m_logo});
					startActivity(intent);
				}catch(Exception e){
					
				}
			}
			break;
		case R.id.ll_personal_dtai:
			// Opens personalFoundActivity only when the profile returned a non-empty dis_map.
			if(!dis_map.equals("")){
				startActivity(new Intent(this,personalFoundActivity.class).putExtra("m_id", m_id));
			}
			break;
		case R.id.tv_tochart:
			if(isPreferences.getSp().getString("mtoken", "").equals("")){
				startActivity(new Intent(this, loginActivity.class));
			}else{
				tobeFriendandChat();
			}
			break;
		case R.id.tv_guyong:
			if(isPreferences.getSp().getString("mtoken", "").equals("")){
				startActivity(new Intent(this, loginActivity.class));
			}else{
				guyongAlertShow();
			}
			break;
		
		}
	}
	
	/**
	 * Builds the popup on the first tap and reuses it afterwards, anchored under rl_more.
	 */
	private void pwDialog(){
		if(popupWindow == null){
			initPopWindow();
		}
		if(!popupWindow.isShowing()){//如果不显示则显示
			popupWindow.showAsDropDown(rl_more, 0, 0);
		} else{//显示则隐藏
			popupWindow.dismiss();
		}
	}
	
	/**
	 * The popup's only entry, tv_tosetbz, closes the popup before opening the setbz_dialog through
	 * setBZDialogShow.
	 */
	public void initPopWindow(){
		View v = LayoutInflater.from(this).inflate(R.layout.more_popw4,null);
		
		((TextView)v.findViewById(R.id.tv_tosetbz)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				setBZDialogShow();
			}
		});

		popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);

		// Focusable so the popup takes input; the transparent drawable gives it no visible frame
		// of its own.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);

		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	/**
	 * Built once and reused. Its width is the screen width minus 50dp, e.g. 1080px at density 3
	 * gives 1080 - 150 = 930px. The field is cleared only when the dialog is first built, so
	 * reopening it shows the text left from last time.
	 */
	private void setBZDialogShow(){
		if(mBZDialog == null){
			final View mView=LayoutInflater.from(this).inflate(R.layout.setbz_dialog, null); 
			int dWidth=this.getResources().getDisplayMetrics().widthPixels-(int)(50*(this.getResources().getDisplayMetrics().density));
			mBZDialog= new Dialog(this, R.style.iDialog2);
			mBZDialog.setContentView(mView, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); 
			((EditText)mView.findViewById(R.id.et_fbz)).setText("");
			((TextView)mView.findViewById(R.id.tv_submit)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Blank or whitespace-only input shows the hint toast and keeps the dialog
					// open.
					if(Function.isNullorSpace(((EditText)mView.findViewById(R.id.et_fbz)).getText().toString().trim())){
						Function.toastMsg(friendDesActivity.this, getString(R.string.tv_friendbz_hint));
					}else{
						try{
							tosetfriendbz(((EditText)mView.findViewById(R.id.et_fbz)).getText().toString().trim());
							// The dialog closes even when tosetfriendbz starts nothing because
							// there is no network or a request is already running.
							mBZDialog.dismiss();
						}catch(Exception e){
							
						}
					}
				}
			});
			
		}
		mBZDialog.show();
	}
	
	/**
	 * Same one-at-a-time guard as getData; the trimmed text travels as the task's execute
	 * argument.
	 */
	private void tosetfriendbz(String fcomment){
		if(!Function.isWiFi_3G(friendDesActivity.this)){
			Function.toastMsg(friendDesActivity.this, getString(R.string.err_not_netlink));
    	}else{
    		if(iToSetFCTask == null){
    			iToSetFCTask = new ToSetFCTask();
    			iToSetFCTask.execute(fcomment);
    		}
    	}
	}
	
	/**
	 * Builds a fresh dialog from the delete_dialog layout on every call and retitles it for this
	 * action; only tv_yes goes on to toOrder.
	 */
	private void guyongAlertShow(){
		final View mView=LayoutInflater.from(this).inflate(R.layout.delete_dialog, null); 
		
		int dWidth=this.getResources().getDisplayMetrics().widthPixels-(int)(50*(this.getResources().getDisplayMetrics().density));

		final Dialog mDialog= new Dialog(this, R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); 

		((TextView)mView.findViewById(R.id.tv_title)).setText(getString(R.string.tv_guyong));
		((TextView)mView.findViewById(R.id.tv_message)).setText(getString(R.string.tv_guyong_tab));
		
		((TextView)mView.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});
		
		((TextView)mView.findViewById(R.id.tv_yes)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				toOrder();
			}
		});
		
		mDialog.show();
	}
	
	/**
	 * Starts ToCollTask unless offline or one is already running; the task picks the action from
	 * m_type.
	 */
	private void toColl(){
		if(!comFunction.isWiFi_3G(friendDesActivity.this)){
    		comFunction.toastMsg(getString(R.string.err_not_netlink),friendDesActivity.this,0);
    	}else{
    		if(iToCollTask == null){
    			iToCollTask = new ToCollTask();
    			iToCollTask.execute();
    		}
    	}
	}
	
	/**
	 * Same guard, for ToOrderTask.
	 */
	private void toOrder(){
		if(!comFunction.isWiFi_3G(friendDesActivity.this)){
    		comFunction.toastMsg(getString(R.string.err_not_netlink),friendDesActivity.this,0);
    	}else{
    		if(iToOrderTask == null){
    			iToOrderTask = new ToOrderTask();
    			iToOrderTask.execute();
    		}
    	}
	}
	/**
	 * Same guard, for TobeFriendTask, which opens the chat only after the server accepts.
	 */
	private void tobeFriendandChat(){
		if(!comFunction.isWiFi_3G(friendDesActivity.this)){
    		comFunction.toastMsg(getString(R.string.err_not_netlink),friendDesActivity.this,0);
    	}else{
    		if(iTobeFriendTask == null){
    			iTobeFriendTask = new TobeFriendTask();
    			iTobeFriendTask.execute();
    		}
    	}
	}
	
	/**
	 * Fetches the profile for m_id. Values parsed off the UI thread in doInBackground are applied
	 * to the views in onPostExecute. errorString stays null on success and otherwise holds the
	 * text to toast.
	 */
	private class GetDesTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(friendDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		String m_nickname,m_sex,m_prce,m_city,m_tags,m_facelogo,m_jprice;
		/**
		 * Default only; onPreExecute overwrites it for every valid m_type.
		 */
		String actname = "manage_des";
		int errcode =0;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			// Back can dismiss the dialog, but the task is not cancelled and onPostExecute still
			// runs.
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			
			// Each type maps to its own action and id key: "1" brand_des/brand_id, "2"
			// designer_des/des_id, "3" manage_des/manage_id, "4" guanjia_des/gj_id, and "0" or "5"
			// member_info/other_id.
			if(m_type.equals("1")){
				actname = "brand_des";
				paramsList.add(new BasicNameValuePair("brand_id", m_id+""));
			}
			if(m_type.equals("2")){
				actname = "designer_des";
				paramsList.add(new BasicNameValuePair("des_id", m_id+""));
			}
			if(m_type.equals("3")){
				actname = "manage_des";
				paramsList.add(new BasicNameValuePair("manage_id", m_id+""));
			}
			if(m_type.equals("4")){
				actname = "guanjia_des";
				paramsList.add(new BasicNameValuePair("gj_id", m_id+""));
			}
			if(m_type.equals("0") || m_type.equals("5")){
				actname = "member_info";
				paramsList.add(new BasicNameValuePair("other_id", m_id+""));
			}
		}
		@Override
		protected String doInBackground(String... arg0) {
			String requery = httpUtil.queryStringForPost(actname, paramsList);
			Log.i("", "tag re====" + requery);
			// A reply of "601" is not parsed; it becomes the toast text as is.
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try{
					jobj = new JSONObject(requery);
					// state 0 means failure. The code is kept for the toast and mapped to a string
					// resource for 201, 130, 102, 350 and 250; any other code leaves the text
					// "err".
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if(jobj.getInt("code") == 130)
		            		errorString = getString(R.string.err_130);
		            	if(jobj.getInt("code") == 102)
		            		errorString = getString(R.string.err_102);
		            	if(jobj.getInt("code") == 350){
		            		errorString = getString(R.string.err_350);
		            	}
		            	if(jobj.getInt("code") == 250){
		            		errorString = getString(R.string.err_250);
		            	}
					}else{
						// On success the profile is a JSON object held as a string under "data".
						jobj = new JSONObject(jobj.getString("data"));
						
						// getString returns "null" for a JSON null, and replace removes every
						// occurrence of that text, so a null field becomes an empty string.
						m_facelogo = jobj.getString("m_facelogo").toString().replace("null", "");
						m_logo = jobj.getString("m_logo").toString().replace("null", "");
						m_nickname = jobj.getString("m_nickname").toString().replace("null", "");
						m_sex = jobj.getString("m_sex").toString().replace("null", "");
						m_prce = jobj.getString("m_prce").toString().replace("null", "");
						m_city = jobj.getString("m_city").toString().replace("null", "");
						m_tags = jobj.getString("m_tags").toString().replace("null", "");
						// c_state and dis_map are read only for types 1 to 4, so for types 0 and 5
						// they keep "0" and "".
						if(!m_type.equals("0") && !m_type.equals("5")){
							c_state= jobj.getString("c_state").toString().replace("null", "");
							dis_map= jobj.getString("dis_map").toString().replace("null", "");
						}
						if(m_type.equals("2")){
							m_jprice= jobj.getString("m_jprice").toString().replace("null", "");
						}
					}
					
				}catch(Exception e){
					errorString = getString(R.string.err_300);
					Log.i("", "tag re====" + e.getMessage());
				}
			}
				
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Cleared first, whatever the outcome, so a later getData can start a new load.
			iGetDesTask = null;
			try{
				pd.dismiss();
				if(errorString == null){
					if(!m_facelogo.equals("")){
						int wt = getResources().getDisplayMetrics().widthPixels;
						// The banner height keeps a 640:380 ratio to the screen width, e.g. 1080px
						// wide gives 1080*380/640 = 641px.
						int ht = getResources().getDisplayMetrics().widthPixels*380/640;
						Function.setCKMap((GITMApplication)getApplication(), "friendDes",iv_personal_bg, m_facelogo,wt,ht);
					}
					if(!m_logo.equals("")){
						// The logo size is 70dp in pixels, e.g. 210px at density 3.
						int rd = (int)(70*(getResources().getDisplayMetrics().density));
						Function.setCircleMap((GITMApplication)getApplication(), "friendDes",iv_logo, m_logo,rd);
					}
					
					tv_mname.setText(m_nickname);
					
					// Any m_sex other than "1", including empty, shows icon_girl.
					if(m_sex.equals("1")){
						iv_six.setImageDrawable(getResources().getDrawable(R.drawable.icon_boy));
					}else{
						iv_six.setImageDrawable(getResources().getDrawable(R.drawable.icon_girl));
					}
					
					// m_prce and m_city are joined with no separator, and m_city is dropped when
					// both are equal: "X" and "Y" give "XY", "X" and "X" give "X".
					String city = m_prce;
					if(!m_prce.equals(m_city)){
						city+=m_city;
					}
					tv_address_one.setText(city);
					tv_sign.setText(m_tags);
					if(m_type.equals("2"))
						tv_pjprice.setText(m_jprice);
					
					if(!m_type.equals("0") && !m_type.equals("5")){
						if(!dis_map.equals("")){
							// dis_map is a comma-separated list. Only the first three entries get
							// a thumbnail, each 60dp, and iv_more appears once there are three or
							// more, e.g. "a,b,c,d" shows a, b and c plus iv_more.
							String maps[] = dis_map.split(",");
							int len = maps.length;
							for(int i = 0; i< len ; i++){
								int rd = (int)(60*(getResources().getDisplayMetrics().density));
								if(i==0){
									iv_gmap_one.setVisibility(View.VISIBLE);
									Function.setZFMap((GITMApplication)getApplication(), "friendDes", iv_gmap_one, maps[i], rd);
								}
								if(i==1){
									iv_gmap_two.setVisibility(View.VISIBLE);
									Function.setZFMap((GITMApplication)getApplication(), "friendDes", iv_gmap_two, maps[i], rd);
								}
								if(i==2){
									iv_gmap_three.setVisibility(View.VISIBLE);
									Function.setZFMap((GITMApplication)getApplication(), "friendDes", iv_gmap_three, maps[i], rd);
								}
							}
							if(len >=3)
								iv_more.setVisibility(View.VISIBLE);
						}else{
							iv_gmap_one.setVisibility(View.INVISIBLE);
							iv_gmap_two.setVisibility(View.INVISIBLE);
							iv_gmap_three.setVisibility(View.INVISIBLE);
							iv_more.setVisibility(View.INVISIBLE);
						}
						
						// The c_state icon is set only for a signed-in user; otherwise the
						// layout's own image stays.
						if(!isPreferences.getSp().getString("mtoken", "").equals("")){
							if(c_state.equals("0")){
								iv_coll.setImageDrawable(getResources().getDrawable(R.drawable.icon_uncollect));
							}else{
								iv_coll.setImageDrawable(getResources().getDrawable(R.drawable.icon_collect));
							}
						}
					}
				}else{
					// errcode stays 0 unless the server replied with state 0.
					comFunction.toastMsg(errorString,friendDesActivity.this, errcode);
					errorString=null;
				}
			}catch(Exception e){
				
			}
		}
	}

	/**
	 * Sends the collect request for m_type. On success it flips c_state between "0" and "1" and
	 * swaps the icon to match; the new state comes from c_state, not from the reply.
	 */
	private class ToCollTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(friendDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		String actname = "collect_designer";
		int errcode= 0;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			
			// Per type: "1" collect_brand, "2" collect_designer, "3" collect_mg, "4" collect_gj,
			// each with its own id key; any other type keeps the default action and adds no id.
			if(m_type.equals("1")){
				actname = "collect_brand";
				paramsList.add(new BasicNameValuePair("brand_id", m_id+""));
			}
			if(m_type.equals("2")){
				actname = "collect_designer";
				paramsList.add(new BasicNameValuePair("des_id", m_id+""));
			}
			if(m_type.equals("3")){
				actname = "collect_mg";
				paramsList.add(new BasicNameValuePair("manage_id", m_id+""));
			}
			if(m_type.equals("4")){
				actname = "collect_gj";
				paramsList.add(new BasicNameValuePair("gj_id", m_id+""));
			}
		}
		@Override
		protected String doInBackground(String... arg0) {
			String requery = httpUtil.queryStringForPost(actname, paramsList);
			Log.i("", "tag re====" + requery);
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try{
					jobj = new JSONObject(requery);
					// Only state 0 is an error; any other state counts as success, and the rest of
					// the reply is not read.
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if(jobj.getInt("code") == 130)
		            		errorString = getString(R.string.err_130);
		            	if(jobj.getInt("code") == 102)
		            		errorString = getString(R.string.err_102);
		            	if(jobj.getInt("code") == 350){
		            		errorString = getString(R.string.err_350);
		            	}
		            	if(jobj.getInt("code") == 250){
		            		errorString = getString(R.string.err_250);
		            	}
					}
					
				}catch(Exception e){
					errorString = getString(R.string.err_300);
				}
			}
				
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Cleared before the UI update so a later tap can start a new request.
			iToCollTask = null;
			try{
				pd.dismiss();
				if(errorString == null){
					// The icon and c_state change together, so the next tap sends the request
					// again from the flipped state.
					if(c_state.equals("0")){
						c_state = "1";
						iv_coll.setImageDrawable(getResources().getDrawable(R.drawable.icon_collect));
					}else{
						c_state = "0";
						iv_coll.setImageDrawable(getResources().getDrawable(R.drawable.icon_uncollect));
					}
				}else{
					comFunction.toastMsg(errorString,friendDesActivity.this, errcode);
					errorString=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Posts "create_order" with m_id as employ_id. On success it toasts, clears the "o_paytype"
	 * preference and opens myordersActivity.
	 */
	private class ToOrderTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(friendDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode= 0;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("employ_id", m_id+""));
			
			
		}
		@Override
		protected String doInBackground(String... arg0) {
			String requery = httpUtil.queryStringForPost("create_order", paramsList);
			Log.i("", "tag re====" + requery);
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try{
					jobj = new JSONObject(requery);
					// Same error mapping as GetDesTask; a non-zero state is success, and the body
					// is not read further.
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if(jobj.getInt("code") == 130)
		            		errorString = getString(R.string.err_130);
		            	if(jobj.getInt("code") == 102)
		            		errorString = getString(R.string.err_102);
		            	if(jobj.getInt("code") == 350){
		            		errorString = getString(R.string.err_350);
		            	}
		            	if(jobj.getInt("code") == 250){
		            		errorString = getString(R.string.err_250);
		            	}
					}
						
					
				}catch(Exception e){
					errorString = getString(R.string.err_300);
					Log.i("", "tag re====" + e.getMessage());
				}
			}
				
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			iToOrderTask = null;
			try{
				pd.dismiss();
				if(errorString == null){
					comFunction.toastMsg(getString(R.string.tv_toorder_suss),friendDesActivity.this, 0);
					isPreferences.updateSp("o_paytype", "");
					startActivity(new Intent(friendDesActivity.this,myordersActivity.class));
				}else{
					comFunction.toastMsg(errorString,friendDesActivity.this, errcode);
					errorString=null;
				}
				
			}catch(Exception e){
				
			}
		}
	}
	
	
	
	
	/**
	 * Posts "start_chart" with m_id as friend_id, and opens a RongIM private chat only after a
	 * successful reply.
	 */
	private class TobeFriendTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(friendDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode= 0;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("friend_id", m_id+""));
			
		}
		@Override
		protected String doInBackground(String... arg0) {
			String requery = httpUtil.queryStringForPost("start_chart", paramsList);
			Log.i("", "tag re====" + requery);
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try{
					jobj = new JSONObject(requery);
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if(jobj.getInt("code") == 130)
		            		errorString = getString(R.string.err_130);
		            	if(jobj.getInt("code") == 102)
		            		errorString = getString(R.string.err_102);
		            	if(jobj.getInt("code") == 350){
		            		errorString = getString(R.string.err_350);
		            	}
		            	if(jobj.getInt("code") == 250){
		            		errorString = getString(R.string.err_250);
		            	}
					}
						
					
				}catch(Exception e){
					errorString = getString(R.string.err_300);
					Log.i("", "tag re====" + e.getMessage());
				}
			}
				
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			iTobeFriendTask = null;
			try{
				pd.dismiss();
				// The chat target is m_id, and its title is whatever tv_mname shows, which can be
				// text set by ToSetFCTask.
				if(errorString == null){
					//启动聊天界面
					RongIM.getInstance().startPrivateChat(friendDesActivity.this, m_id, tv_mname.getText().toString());
				}else{
					comFunction.toastMsg(errorString,friendDesActivity.this, errcode);
					errorString=null;
				}
				
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Sends the dialog text as "name", with m_id as friend_id. It posts through HttpUtil to
	 * comFunction.API_URL plus "remark_friend", maps one more code, 202, and toasts through
	 * Function.toastMsg with no error code.
	 */
	private class ToSetFCTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(friendDesActivity.this);
		String errorString,fcomment;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode= 0;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("friend_id", m_id+""));
			
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The text is added here, not in onPreExecute, because it only arrives as the execute
			// argument.
			fcomment = arg0[0];
			paramsList.add(new BasicNameValuePair("name", fcomment+""));
			String requery = HttpUtil.queryStringForPost(comFunction.API_URL+"remark_friend", paramsList);
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try{
					jobj = new JSONObject(requery);
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if(jobj.getInt("code") == 130)
		            		errorString = getString(R.string.err_130);
		            	if(jobj.getInt("code") == 102)
		            		errorString = getString(R.string.err_102);
		            	if(jobj.getInt("code") == 350){
		            		errorString = getString(R.string.err_350);
		            	}
		            	if(jobj.getInt("code") == 250){
		            		errorString = getString(R.string.err_250);
		            	}
		            	// Code 202 is mapped only for this action, to err_f_202.
		            	if(jobj.getInt("code") == 202){
		            		errorString = getString(R.string.err_f_202);
		            	}
					}
						
					
				}catch(Exception e){
					errorString = getString(R.string.err_300);
					
				}
			}
				
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			iToSetFCTask = null;
			try{
				pd.dismiss();
				if(errorString == null){
					// On success the shown name becomes the new text, and "myfriends_reload" is
					// stored as true in the preferences.
					tv_mname.setText(fcomment);
					isPreferences.updateSp("myfriends_reload", true);
					Function.toastMsg(friendDesActivity.this, getString(R.string.tv_friendbz_suc));
				}else{
					Function.toastMsg(friendDesActivity.this, errorString);
					errorString=null;
				}
				
			}catch(Exception e){
				
			}
		}
	}
	
}
