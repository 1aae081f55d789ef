/*
 * Lets the user choose how an order is paid (tg_type 0, one amount with o_discount applied, or
 * tg_type 1, a share of o_money per stage), shows the amount due now, and posts the choice to the
 * server. onCreate reads the order from the intent extras, marks the current option from o_paytype
 * and computes payprice once from o_paytype, o_tgstage and s_type. Tapping an option only changes
 * tg_type and the icons. tv_submit starts SetTGTask, whose success stores the choice in
 * preferences and opens tuoguanPayActivity with it. A broadcast with this activity's action closes
 * the screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class tuoguanSetActivity  extends Activity implements View.OnClickListener{
	
	private TextView 	tv_back,tv_title,tv_submit,
							tv_type_one,tv_type_one_n,
							tv_type_two,tv_type_two_n,
							tv_payfor,tv_money;
	
	private SharePreferences isPreferences; 
	private SetTGTask iSetTGTask;
	
	/**
	 * All order data arrives as strings in the intent extras and is parsed where needed, so every
	 * key read in onCreate must be present and the money fields must parse as numbers.
	 */
	private String o_id,o_money,o_discount,o_paymoney,o_paytype,o_tgstage,s_type;
	/**
	 * The option sent to the server: 0 for tv_type_one, 1 for tv_type_two; onCreate sets it from
	 * o_paytype and each option tap overwrites it.
	 */
	private int tg_type=0;
	/**
	 * Computed once in onCreate from the incoming extras; choosing another option later does not
	 * recompute it.
	 */
	private double payprice=0.00;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuoguan_set); 
		
		isPreferences = new SharePreferences(this); 
		
		o_id = getIntent().getExtras().getString("o_id");
		o_money = getIntent().getExtras().getString("o_money");
		o_discount = getIntent().getExtras().getString("o_discount");
		o_paymoney = getIntent().getExtras().getString("o_paymoney");
		o_paytype = getIntent().getExtras().getString("o_paytype");
		o_tgstage = getIntent().getExtras().getString("o_tgstage");
		s_type = getIntent().getExtras().getString("s_type");
		
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_tg_set));
		
		tv_payfor = (TextView)findViewById(R.id.tv_payfor);
		tv_payfor.setVisibility(View.GONE);
		
		tv_money = (TextView)findViewById(R.id.tv_money);
		
		
		tv_type_one = (TextView)findViewById(R.id.tv_type_one);
		tv_type_one.setOnClickListener(this);
					
		
		tv_type_two = (TextView)findViewById(R.id.tv_type_two);
		tv_type_two.setOnClickListener(this);
		
		tv_submit = (TextView)findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		
		
		tv_type_one_n = (TextView)findViewById(R.id.tv_type_one_n);
		tv_type_one_n.setVisibility(View.GONE);
		
		tv_type_two_n = (TextView)findViewById(R.id.tv_type_two_n);
		// s_type 3 and 4 form one group and every other value the other, the same test the stage
		// amounts below use to pick their shares.
		if(!s_type.equals("3") && !s_type.equals("4"))
			tv_type_two_n.setText("\u4e00\u671f50%\u4e8c\u671f40%\u4e09\u671f10%");
		else 
			tv_type_two_n.setText("\u4e00\u671f20%\u4e8c\u671f20%\u4e09\u671f20%\u56db\u671f20%\u4e94\u671f20%");	
		
		// With o_paytype "1" the first option cannot be tapped, so the selection can only stay on
		// tv_type_two.
		if(o_paytype.equals("1"))
			tv_type_one.setEnabled(false);
		
		// "0" marks the first option; any other value, including an unexpected one, marks the
		// second.
		if(o_paytype.equals("0")){
			tv_type_one.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_agree), null, null, null);
			tv_type_two.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_unagree), null, null, null);
		}else{
			tv_type_one.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_unagree), null, null, null);
			tv_type_two.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_agree), null, null, null);
		}
		
		if(o_paytype.equals("0")){
			tg_type=0;
			// Type 0 pays o_money times o_discount times 0.1; for example o_money 200 with
			// o_discount 8 gives 160.0.
			payprice= Double.parseDouble(o_money)*Double.parseDouble(o_discount)*0.1;
			// The 0.005 added here and in each branch below makes the cut to cents at the end
			// round to the nearest cent: 160.0 becomes 160.005, then 16000.5, cut to 16000, shown
			// as 160.0.
			payprice=payprice+0.005;
		}else if(o_paytype.equals("1")){
			tg_type=1;
			// o_tgstage picks the share due now. Stages 0, 1 and 2 pay 0.5, 0.4 and the remainder
			// after o_paymoney; for s_type 3 or 4, stages 0 to 3 pay 0.2 each and stage 4 pays the
			// remainder. The tests are separate ifs, but each matches a different stage value, so
			// at most one sets payprice; any other stage leaves it at 0 and tv_payfor hidden.
			if(o_tgstage.equals("0")){
				if(!s_type.equals("3") && !s_type.equals("4"))
					payprice=Double.parseDouble(o_money)*(0.5);
				else
					payprice=Double.parseDouble(o_money)*(0.2);
				payprice=payprice+0.005;
				tv_payfor.setVisibility(View.VISIBLE);
				tv_payfor.setText(getString(R.string.tv_payfor_one));
			}if(o_tgstage.equals("1")){
				// Example: o_money 1000 at stage 1 gives 400 for other s_type values, 200 for
				// s_type 3 or 4.
				if(!s_type.equals("3") && !s_type.equals("4"))
					payprice=Double.parseDouble(o_money)*(0.4);
				else
					payprice=Double.parseDouble(o_money)*(0.2);
				payprice=payprice+0.005;	
				tv_payfor.setVisibility(View.VISIBLE);
				tv_payfor.setText(getString(R.string.tv_payfor_two));
			}if(o_tgstage.equals("2")){
				// Example: o_money 1000 with o_paymoney 900 gives 100.005, shown as 100.0.
				if(!s_type.equals("3") && !s_type.equals("4"))
					payprice=Double.parseDouble(o_money)-Double.parseDouble(o_paymoney)+0.005;	
				else{
					payprice=Double.parseDouble(o_money)*(0.2);
					payprice=payprice+0.005;
				}
				tv_payfor.setVisibility(View.VISIBLE);
				tv_payfor.setText(getString(R.string.tv_payfor_three));
			}
			// Stages 3 and 4 are handled only for s_type 3 or 4.
			if(s_type.equals("3") || s_type.equals("4")){
					if(o_tgstage.equals("3")){
						payprice=Double.parseDouble(o_money)*(0.2);
						payprice=payprice+0.005;
						tv_payfor.setVisibility(View.VISIBLE);
						tv_payfor.setText(getString(R.string.tv_payfor_four));
					}if(o_tgstage.equals("4")){
						payprice=Double.parseDouble(o_money)-Double.parseDouble(o_paymoney)+0.005;				
						tv_payfor.setVisibility(View.VISIBLE);
						tv_payfor.setText(getString(R.string.tv_payfor_five));
					}
				}	
		}
		
		// truncate to two decimal places
		payprice=payprice*100;
		// The int cast drops the fraction: 123.451 times 100 is 12345.1, cut to 12345, divided
		// back to 123.45.
		payprice=((int)payprice)/100.0;
		tv_money.setText(payprice+"");
		
		// Registered here and unregistered in onDestroy; both calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvobex.tuoguanSetActivity");
		registerReceiver(receiver, filter); 
	}
	
	/**
	 * Any broadcast carrying the registered action closes this screen; the intent's contents are
	 * not read.
	 */
	BroadcastReceiver receiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	finish();
        }
    };
	
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver); 
	}
	
	@Override
	public void onClick(View v) {
	switch (v.getId()) {
	// A request starts only when none is running, and iSetTGTask is cleared in onPostExecute, so
	// taps during a request are ignored.
	case R.id.tv_submit:
		if(comFunction.isWiFi_3G(this)){
	        	if(iSetTGTask == null){
	        		iSetTGTask = new SetTGTask();
	        		iSetTGTask.execute();
	        	}
	        }else{
	        	// Without a network link only a toast is shown and no task is created.
	        	comFunction.toastMsg(this.getString(R.string.err_not_netlink), this, 0);
	    }
		break;
	case R.id.tv_back:
		finish();
		break;
	case R.id.tv_type_one:
		// Only the selection changes; the amount shown in tv_money stays as computed in onCreate.
		tg_type=0;	
		tv_type_one.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_agree), null, null, null);
		tv_type_two.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_unagree), null, null, null);
		break;
	case R.id.tv_type_two:
		tg_type=1;
		tv_type_one.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_unagree), null, null, null);
		tv_type_two.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_agree), null, null, null);
		break;
	default:
		break;
    	}
	}
	
	
	/**
	 * Posts the chosen option for bill o_id to "set_tuoguan" behind a progress dialog;
	 * doInBackground leaves errorString null on success and sets it to a message on any failure,
	 * and onPostExecute branches on that.
	 */
	private class SetTGTask extends AsyncTask<String, Void, String>{
        final ProgressDialog pd = new ProgressDialog(tuoguanSetActivity.this);
        String errorString;
        JSONObject jobj = null;
        List<NameValuePair> paramsList;
        int errcode=0;

        @Override
        protected void onPreExecute() {
        	pd.setIndeterminate(true);
			pd.setMessage(tuoguanSetActivity.this.getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
            errorString = null;
            
            paramsList = new ArrayList<NameValuePair>();
            // Session values come from preferences and fall back to empty strings when absent.
            paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
            paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
            paramsList.add(new BasicNameValuePair("bill_id",o_id));
            // tg_type is read when the task starts, so a later tap on either option does not
            // change the request already sent.
            paramsList.add(new BasicNameValuePair("tg_type",tg_type+""));
        }

        @Override
        protected String doInBackground(String... params) {   
            String requery = httpUtil.queryStringForPost("set_tuoguan",paramsList);
            // The literal reply "601" is kept as the error text itself, so the toast shows "601".
            if(requery.equals("601")){
                errorString = "601";
            }else {            
                try
                {            
                   jobj = new JSONObject(requery);
                   // state 0 is a refusal: errcode keeps the server code, known codes get their
                   // own message, and any other code leaves the text "err".
                   if(jobj.getInt("state")==0){
                	 errcode=jobj.getInt("code");
                	 errorString="err";
                  	  if(jobj.getInt("code")==201)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_201);
                  	  if(jobj.getInt("code")==202)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_202);
                  	  if(jobj.getInt("code")==130)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_130);
                  	  if(jobj.getInt("code")==102)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_102);
                  	  if(jobj.getInt("code")==350)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_350);
                  	  if(jobj.getInt("code")==250)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_250);
                  	  if(jobj.getInt("code")==300)
                    		errorString=tuoguanSetActivity.this.getString(R.string.err_300);
                	}
                }
                catch (Exception e) {
                	// Unparseable JSON or a missing field ends here with errcode still 0.
                	errorString=tuoguanSetActivity.this.getString(R.string.err_300);
                }   
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	try
          	{
        	// Cleared first so submit can start a new request after any outcome.
        	iSetTGTask  = null;
        	if(pd.isShowing()) {
    			pd.dismiss(); 			
    	    }
            // An unreadable reply sets errorString as well, so it is not taken for success.
            if(errorString == null){
            	// Success stores the flag, opens the pay screen with the order and the chosen
            	// option, then saves that option.
            	isPreferences.updateSp("tgset", true);
				startActivity(new Intent(tuoguanSetActivity.this, tuoguanPayActivity.class)
						.putExtra("o_id", o_id)
						.putExtra("s_type", s_type)
						.putExtra("o_paymoney", o_paymoney)
						.putExtra("o_money", o_money)
						.putExtra("o_discount", o_discount)
						.putExtra("o_paytype", tg_type+"")
						.putExtra("o_tgstage", o_tgstage));	
				isPreferences.updateSp("o_paytype", tg_type+"");
            }else{
            	// errorString is reset after the toast so the task object holds no stale message.
            	comFunction.toastMsg(errorString, tuoguanSetActivity.this,errcode);
            	errorString = null;
            }
  		  }catch (Exception e) {
		  }
        }
        
    }
	
	
}
