/*
 * Lets the user rate a finished check with one to five stars, choose labels from a tab group that
 * depends on the rating, add a remark, and post the result. A star tap sets rating and redraws the
 * stars through initStarView, then initTagsView clears any chosen labels and swaps the visible tab
 * rows. A tab tap goes to setTVSelect, which toggles the tab and keeps eva_c, the comma-joined
 * label text, in step with it. Submit is enabled only while eva_c holds a label. SetWKCheckTask
 * sends the rating, labels and remark, and on success sets the "wkcheckset" preference and closes
 * the screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class wkcheckSetActivity extends Activity implements View.OnClickListener {

	private TextView tv_back, tv_title,tv_star_tab,tv_submit,
	tv_tab_13_one,tv_tab_13_two,tv_tab_13_three,tv_tab_13_four,
	tv_tab_45_one,tv_tab_45_two,tv_tab_45_three,tv_tab_45_four;
	private EditText et_remark;
	private LinearLayout ll_star_13_one,ll_star_13_two,ll_star_45_one,ll_star_45_two;
	private ImageView iv_star_one,iv_star_two,iv_star_three,iv_star_four,iv_star_five;
	
	private SetWKCheckTask iSetWKCheckTask;
	private SharePreferences isPreferences;
	/**
	 * Label shown above the tabs for each rating. Index 0 is an empty filler, so ratings 1 to 5
	 * index it directly; rating 3, for example, shows the third star label.
	 */
	private String startabs[];
	private String ys_id;
	/**
	 * Selected tab labels joined by commas in the order they were picked, for example "A,B". An
	 * empty string means nothing is chosen.
	 */
	private String eva_c = "";
	/**
	 * Current star count, from 1 to 5. It starts at 5 and is sent as the star parameter.
	 */
	private int rating = 5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.wkcheck_set);
		isPreferences = new SharePreferences(wkcheckSetActivity.this);
		// The launching intent must carry extras that include ys_id. The value is sent unchanged
		// with the submission.
		ys_id = getIntent().getExtras().getString("ys_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_tocheck)); 
		
		startabs = new String[]{"",getString(R.string.tv_star_tab_one),getString(R.string.tv_star_tab_two),
				getString(R.string.tv_star_tab_three),getString(R.string.tv_star_tab_four),getString(R.string.tv_star_tab_five)};
		tv_star_tab = (TextView) findViewById(R.id.tv_star_tab);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		// Submit starts disabled because no label has been selected yet.
		tv_submit.setEnabled(false);
		tv_submit.setOnClickListener(this);
		et_remark = (EditText) findViewById(R.id.et_remark);
		
		ll_star_13_one = (LinearLayout) findViewById(R.id.ll_star_13_one);
		ll_star_13_two = (LinearLayout) findViewById(R.id.ll_star_13_two);
		ll_star_45_one = (LinearLayout) findViewById(R.id.ll_star_45_one);
		ll_star_45_two = (LinearLayout) findViewById(R.id.ll_star_45_two);
		
		tv_tab_13_one = (TextView) findViewById(R.id.tv_tab_13_one);
		tv_tab_13_two = (TextView) findViewById(R.id.tv_tab_13_two);
		tv_tab_13_three = (TextView) findViewById(R.id.tv_tab_13_three);
		tv_tab_13_four = (TextView) findViewById(R.id.tv_tab_13_four);
		// An empty tag marks a tab as unselected. setTVSelect reads the tag on every tap, so each
		// tab needs a tag before its first tap.
		tv_tab_13_one.setTag("");
		tv_tab_13_two.setTag("");
		tv_tab_13_three.setTag("");
		tv_tab_13_four.setTag("");
		
		tv_tab_45_one = (TextView) findViewById(R.id.tv_tab_45_one);
		tv_tab_45_two = (TextView) findViewById(R.id.tv_tab_45_two);
		tv_tab_45_three = (TextView) findViewById(R.id.tv_tab_45_three);
		tv_tab_45_four = (TextView) findViewById(R.id.tv_tab_45_four);
		tv_tab_45_one.setTag("");
		tv_tab_45_two.setTag("");
		tv_tab_45_three.setTag("");
		tv_tab_45_four.setTag("");
		
		
		tv_tab_13_one.setOnClickListener(this);
		tv_tab_13_two.setOnClickListener(this);
		tv_tab_13_three.setOnClickListener(this);
		tv_tab_13_four.setOnClickListener(this);
		tv_tab_45_one.setOnClickListener(this);
		tv_tab_45_two.setOnClickListener(this);
		tv_tab_45_three.setOnClickListener(this);
		tv_tab_45_four.setOnClickListener(this);
		
		iv_star_one = (ImageView) findViewById(R.id.iv_star_one);
		iv_star_two = (ImageView) findViewById(R.id.iv_star_two);
		iv_star_three = (ImageView) findViewById(R.id.iv_star_three);
		iv_star_four = (ImageView) findViewById(R.id.iv_star_four);
		iv_star_five = (ImageView) findViewById(R.id.iv_star_five);
		iv_star_one.setOnClickListener(this);
		iv_star_two.setOnClickListener(this);
		iv_star_three.setOnClickListener(this);
		iv_star_four.setOnClickListener(this);
		iv_star_five.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_submit://提交
			// The task starts only when a network is available and no task is running. The field
			// is cleared in onPostExecute, so taps during a submit are ignored.
			if(comFunction.isWiFi_3G(wkcheckSetActivity.this)){
			if (iSetWKCheckTask == null){
				iSetWKCheckTask = new SetWKCheckTask();
				iSetWKCheckTask.execute();
			}
			}else{
				comFunction.toastMsg(getString(R.string.err_not_netlink), wkcheckSetActivity.this, 0);
			}
			break;
		case R.id.tv_back://返回
			finish();
			break;
		case R.id.iv_star_one:
			// Each star case resets all five stars to empty, then fills stars one to N.
			// initTagsView must run after rating is set, because it reads rating to pick the label
			// and the tab group.
			initStarView();
			rating = 1;
			iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			initTagsView();
			break;
		case R.id.iv_star_two:
			initStarView();
			rating = 2;
			iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			initTagsView();
			break;
		case R.id.iv_star_three:
			initStarView();
			rating = 3;
			iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			initTagsView();
			break;
		case R.id.iv_star_four:
			initStarView();
			rating = 4;
			iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			initTagsView();
			break;
		case R.id.iv_star_five:
			initStarView();
			rating = 5;
			iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			iv_star_five.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
			initTagsView();
			break;
		case R.id.tv_tab_13_one:
		case R.id.tv_tab_13_two:
		case R.id.tv_tab_13_three:
		case R.id.tv_tab_13_four:
		case R.id.tv_tab_45_one:
		case R.id.tv_tab_45_two:
		case R.id.tv_tab_45_three:
		case R.id.tv_tab_45_four:
			// All eight tabs share one toggle handler.
			setTVSelect((TextView)v);
			break;
		}
	}
	private void setTVSelect(TextView v){
		// A tag of "" (or one whose text is only "null") means unselected. That tab is
		// highlighted, its label is appended to eva_c, and its tag becomes "1". Any other tag
		// restores the plain look and removes the label.
		if((v.getTag()).toString().replace("null", "").equals("")){
			v.setTextColor(getResources().getColor(R.color.cr_yellow2));
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yellow2));
			v.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(R.drawable.icon_wc_good), null);
			addToSelectStr(v.getText().toString());
			v.setTag("1");
			
		}else{
			v.setTextColor(getResources().getColor(R.color.cr_black3));
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gray8));
			v.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(R.drawable.icon_wc_good_un), null);
			v.setTag("");
			// Deselecting removes the tab's whole label from eva_c with the comma before or after
			// it. For example, removing "B" from "A,B,C" gives "A,C", and removing "A" gives "B,C".
			eva_c = ("," + eva_c + ",").replace("," + v.getText().toString() + ",", ",").replaceAll("^,|,$", "");
		}
		// Submit stays disabled while no label is chosen.
		if(eva_c.replace(",", "").equals("")){
			tv_submit.setEnabled(false);
			tv_submit.setBackgroundColor(getResources().getColor(R.color.cr_red4));
		}else{
			tv_submit.setEnabled(true);
			tv_submit.setBackgroundColor(getResources().getColor(R.color.cr_blue1));
		}
	}
	/**
	 * Appends a label and adds a comma only when eva_c already holds text. Starting from "",
	 * adding "A" gives "A", then adding "B" gives "A,B".
	 */
	private void addToSelectStr(String str){
		if(!eva_c.equals("")){
			eva_c += ",";
		}
		eva_c += str;
	}
	/**
	 * Draws all five stars empty and disables submit. onClick then fills the stars for the new
	 * rating.
	 */
	private void initStarView(){
		tv_submit.setEnabled(false);
		tv_submit.setBackgroundColor(getResources().getColor(R.color.cr_red4));
		iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_five.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
	}
	/**
	 * Clears the selected-label text and shows the tab group that matches the rating: ratings 1 to
	 * 3 show the "13" rows, and ratings 4 and 5 show the "45" rows. Selected tabs are deselected
	 * first, so none shows as chosen once eva_c is empty.
	 */
	private void initTagsView(){
		for(TextView t : new TextView[]{tv_tab_13_one,tv_tab_13_two,tv_tab_13_three,tv_tab_13_four,tv_tab_45_one,tv_tab_45_two,tv_tab_45_three,tv_tab_45_four}){
			if(t.getTag().equals("1")){setTVSelect(t);}
		}
		eva_c = "";
		tv_submit.setEnabled(false);
		tv_submit.setBackgroundColor(getResources().getColor(R.color.cr_red4));
		// startabs has six entries, so rating must stay within 0 to 5 here.
		tv_star_tab.setText(startabs[rating]);
		if(rating > 3){
			ll_star_13_one.setVisibility(View.GONE);
			ll_star_13_two.setVisibility(View.GONE);
			ll_star_45_one.setVisibility(View.VISIBLE);
			ll_star_45_two.setVisibility(View.VISIBLE);
		}else{
			ll_star_45_one.setVisibility(View.GONE);
			ll_star_45_two.setVisibility(View.GONE);
			ll_star_13_one.setVisibility(View.VISIBLE);
			ll_star_13_two.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 提交
	 */
	private class SetWKCheckTask extends AsyncTask<String, Void, String> {
		/**
		 * A null value after doInBackground means success. Any other value is shown as a toast.
		 */
		String errorString;
		/**
		 * The dialog is cancelable but has no cancel listener, so dismissing it does not stop the
		 * request.
		 */
		final ProgressDialog pd = new ProgressDialog(wkcheckSetActivity.this);
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		/**
		 * Server code for a failed reply, passed to toastMsg. It stays 0 when the reply was "601"
		 * or could not be read.
		 */
		int errcode = 0;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// 建立一个NameValuePair数组，用于存储欲传送的参数
			paramsList = new ArrayList<NameValuePair>();
			// Parameters are built here on the UI thread, so the rating, labels and remark are
			// read before the background step. app_mid and mtoken come from stored preferences and
			// default to empty strings.
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("ys_id", ys_id));
			paramsList.add(new BasicNameValuePair("star", rating+""));
			paramsList.add(new BasicNameValuePair("eva_content", eva_c));
			// Appending "" turns the field's Editable text into a String.
			paramsList.add(new BasicNameValuePair("my_content", et_remark.getText()+""));
		}
		@Override
		protected String doInBackground(String... params) {
			// 建立HttpPost连线
			String requery = httpUtil.queryStringForPost("sure_yanshou", paramsList);
			// A reply of exactly "601" is not parsed. The string itself becomes the error text.
			if(requery.equals("601")){errorString = "601";}
			else{
				try{
					jobj = new JSONObject(requery);
					// state 0 means failure. Codes without a specific message fall back to the
					// generic text "err". A reply that cannot be read is a failure as well.
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code")==201){
							errorString = getString(R.string.err_201);
						}
						if(jobj.getInt("code")==130){
							errorString = getString(R.string.err_130);
						}
						if(jobj.getInt("code")==102){
							errorString = getString(R.string.err_102);
						}
						if(jobj.getInt("code")==350){
							errorString = getString(R.string.err_350);
						}
						if(jobj.getInt("code")==250){
							errorString = getString(R.string.err_250);
						}
						if(jobj.getInt("code")==300){
							errorString = getString(R.string.err_300);
						}
						if(jobj.getInt("code")==202){
							errorString = getString(R.string.err_wkcheck_202);
						}
						if(jobj.getInt("code")==203){
							errorString = getString(R.string.err_wkcheck_203);
						}
						if(jobj.getInt("code")==204){
							errorString = getString(R.string.err_wkcheck_204);
						}
					}
				}catch(Exception e){errorString = getString(R.string.err_300);}
			}
			// The return value is unused; the outcome travels through errorString and errcode
			// instead.
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			try{
				// The field is cleared first so that the next submit tap can start a new task,
				// including after a failure.
				iSetWKCheckTask = null;
				if(pd.isShowing()){pd.dismiss();}
				if (errorString == null){
					// workCheckActivity checks this flag in onResume and reloads its list when it
					// is true.
					isPreferences.updateSp("wkcheckset", true);
					finish();
				}else{
					comFunction.toastMsg(errorString, wkcheckSetActivity.this, errcode);
					errorString = null;
				}			
			}catch(Exception e){}
		}
	} 
	
}
