/*
 * Shows the amount due for a bill's next installment and submits that payment. onCreate reads o_id
 * and s_type from the intent extras, sets up the views and calls getData. getData runs GetDataTask
 * against "fukuan_check", and its onPostExecute shows the stage, computes payprice and enables
 * submit. A submit click runs SetPayForTask, which posts payprice to "fukuan_pay" and finishes the
 * screen on success. Each task field is cleared in its onPostExecute, so a second run cannot start
 * while one is pending.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class payforActivity extends Activity implements View.OnClickListener{

	/**
	 * Non-null only while a fetch is running; getData checks it so a second fetch is not started,
	 * and onPostExecute clears it.
	 */
	private GetDataTask iGetDataTask;
	private SetPayForTask iSetPayForTask;
	private SharePreferences isPreferences;
	private String o_id;
	/**
	 * Computed by GetDataTask and sent as "price" by SetPayForTask; it stays 0 until a fetch
	 * succeeds, which is why submit starts disabled.
	 */
	private double payprice = 0; 
	
	private TextView tv_back;
	private TextView tv_title;
	private TextView tv_submit;
	private TextView tv_money;
	private TextView tv_zfstag;
	/**
	 * Replaced from the extras in onCreate; "3" and "4" select a five-stage schedule of 20%
	 * installments, any other value a three-stage schedule.
	 */
	private String s_type = "1";
	
	/**
	 * Indexed directly by the stage number returned by the server, so the order built in onCreate
	 * must match stages 0 to 5.
	 */
	private String[] paystates;
	private String fir_price;  //首付
	private String sec_price;  //中间付
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payfor);
		
		isPreferences=new SharePreferences(this);
                
        Bundle bundle = getIntent().getExtras();
		o_id=bundle.getString("o_id");
		s_type=bundle.getString("s_type");
		
		tv_back=(TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_topay2));
		
		tv_submit=(TextView)findViewById(R.id.tv_submit);
		// Stays disabled until GetDataTask finds a stage that is not final and has computed
		// payprice.
		tv_submit.setEnabled(false);
		tv_submit.setOnClickListener(this);

		tv_money=(TextView)findViewById(R.id.tv_money);
		tv_zfstag=(TextView)findViewById(R.id.tv_zfstag);
		
		paystates=new String[]{getString(R.string.tv_payfor_one),getString(R.string.tv_payfor_two),
				getString(R.string.tv_payfor_three),getString(R.string.tv_payfor_four),
				getString(R.string.tv_payfor_five),getString(R.string.tv_payfor_comp)};
		
       getData();      
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{		
			case R.id.tv_back:
				finish();
				break;
				
			case R.id.tv_submit:	
				// The null check keeps repeated taps from starting parallel payment requests.
				if(comFunction.isWiFi_3G(this)){
					if(iSetPayForTask == null){
						iSetPayForTask = new SetPayForTask();
						iSetPayForTask.execute();						
					}
			    }
			    else{
			    	comFunction.toastMsg(getString(R.string.err_not_netlink), this,0);
			    } 
			    break;			    
		}
	}	
	
	public void getData(){
		if(comFunction.isWiFi_3G(this)){
			if(iGetDataTask == null){
				iGetDataTask = new GetDataTask();
				iGetDataTask.execute();				
			}
	    }
	    else{
	    	comFunction.toastMsg(getString(R.string.err_not_netlink), this,0);
	    } 
	}
	
	private class GetDataTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd=new ProgressDialog(payforActivity.this);	
		String errorString;
		int errcode;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		
		String o_total;
		String o_zfstage;
		String o_pay_money;
		
		@Override
		protected void onPreExecute(){
			errcode=0;
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			// Missing preference values are sent as empty strings.
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid","")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken","")));
			paramsList.add(new BasicNameValuePair("bill_id",o_id));			
		}
		@Override
		protected String doInBackground(String... arg0) {
			String re=httpUtil.queryStringForPost("fukuan_check",paramsList);
			Log.i("","tag re2===="+re);
			// "601" is compared as raw text before any JSON parsing and is passed through
			// unchanged as the message.
			if(re.equals("601")){
				errorString="601";
			}else{
				try{
					jobj=new JSONObject(re);
					// A state of 0 means failure: known codes map to string resources, and any
					// other code keeps the text "err".
					if(jobj.getInt("state")==0){
						errcode=jobj.getInt("code");
						errorString="err";
						if(jobj.getInt("code")==201)
							errorString=getString(R.string.err_201);
						if(jobj.getInt("code")==130)
							errorString=getString(R.string.err_130);
						if(jobj.getInt("code")==102)
							errorString=getString(R.string.err_102);
						if(jobj.getInt("code")==350)
							errorString=getString(R.string.err_350);
						if(jobj.getInt("code")==250)
							errorString=getString(R.string.err_250);
						if(jobj.getInt("code")==300)
							errorString=getString(R.string.err_300);
						if(jobj.getInt("code")==202)
							errorString=getString(R.string.err_wkruslt_202);
					}
					else{
						jobj=new JSONObject(jobj.getString("data"));
						// Turns a literal "null" into an empty string, so a missing stage makes
						// onPostExecute leave the screen unchanged.
						o_total=jobj.getString("bill_total").toString().replace("null", "");
						o_zfstage=jobj.getString("bill_zfstage").toString().replace("null", "");
						o_pay_money=jobj.getString("bill_pay_money").toString().replace("null", "");
						System.out.println("o_pay_money_ us --"+o_pay_money);
					}
				}
				catch(Exception e){errorString=getString(R.string.err_300);}
			}
			
			// Results travel back in the task's fields, not in the return value.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{	
			// Cleared before any UI work, so getData can run again even if the update below
			// throws.
			iGetDataTask = null;
			try{
			   pd.dismiss();
			   if(errorString==null){    
				   if(!o_zfstage.equals("")){
					   tv_zfstag.setText(paystates[Integer.parseInt(o_zfstage)]);	
					   
					   // The final stage is 3 on the normal schedule and 5 on the s_type 3/4
					   // schedule; reaching it means the bill is paid, so submit is disabled.
					   String tags_mx="3";
					   if(s_type.equals("3") || s_type.equals("4"))
						   tags_mx="5";
					   if(o_zfstage.equals(tags_mx)){
						   tv_zfstag.setText(getString(R.string.tv_payfor_comp));
						   payprice=0;
						   tv_submit.setEnabled(false);
						   tv_submit.setBackgroundColor(getResources().getColor(R.color.cr_red4));
					   }
					   else{
						   tv_submit.setEnabled(true);
						   tv_submit.setBackgroundColor(getResources().getColor(R.color.cr_blue1));
						   
						   // At stage 0 the normal schedule takes 50% of the total; for example,
						   // 1000 × 0.5 = 500.0.
						   if(o_zfstage.equals("0")){
							   if(s_type.equals("3") || s_type.equals("4"))
								  payprice=Double.parseDouble(o_total)*0.2;
							   else
								  payprice=Double.parseDouble(o_total)*0.5;
							   // Adding 0.005 before truncating rounds half up to the cent; for
							   // example, 333.33 × 0.5 = 166.665, which becomes 166.67 and then
							   // 16667 / 100.0 = 166.67.
							   payprice=payprice+0.005;
						   }
						   // At stage 1 the normal schedule takes 40%; for example, 1000 gives
						   // 400.0.
						   if(o_zfstage.equals("1")){
							   if(s_type.equals("3") || s_type.equals("4"))
								  payprice=Double.parseDouble(o_total)*0.2;
							   else
								   payprice=Double.parseDouble(o_total)*0.4; 
							   payprice=payprice+0.005;
						   }
						   // At stage 2 the normal schedule charges the remainder; for example, a
						   // total of 1000 with 900 paid gives 100.005, which truncates to 100.0.
						   if(o_zfstage.equals("2")){ 
							   if(s_type.equals("3") || s_type.equals("4")){
								   payprice=Double.parseDouble(o_total)*0.2;
								   payprice=payprice+0.005;
							   }
							   else
								   payprice=Double.parseDouble(o_total)-Double.parseDouble(o_pay_money)+0.005;
							  
						   }
						   // Stages 3 and 4 exist only on the five-stage schedule: stage 3 is
						   // another 20%, and stage 4 charges total minus paid.
						   if(s_type.equals("3") || s_type.equals("4")){
							   if(o_zfstage.equals("3")){
								   payprice=Double.parseDouble(o_total)*0.2;
								   payprice=payprice+0.005;
							   }
							   if(o_zfstage.equals("4")){
								   payprice=Double.parseDouble(o_total)-Double.parseDouble(o_pay_money)+0.005;
							   }
						   }
						   
						   // truncate to two decimal places
						   payprice=payprice*100;
						   // The int cast drops the fraction; for example, 500.005 × 100 =
						   // 50000.5, which becomes 50000 and then 500.0.
						   payprice=((int)payprice)/100.0;
						   
						   // Double's string form is shown, so whole amounts appear as "500.0".
						   tv_money.setText(payprice+"");
						     
					   }
				   }				   				   
				}
				else{
					// The code is passed along with the message; errorString is then reset for the
					// next run.
					comFunction.toastMsg(errorString, payforActivity.this,errcode);	
						
					errorString=null;
				}
			}
			catch(Exception e){}
	    }
	}
	
	
	/**
	 * Posts the bill id and the computed payprice; a successful reply closes the screen.
	 */
	private class SetPayForTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd=new ProgressDialog(payforActivity.this);	
		String errorString;
		int errcode;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		
		@Override
		protected void onPreExecute(){
			errcode=0;
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid","")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken","")));
			paramsList.add(new BasicNameValuePair("bill_id",o_id));
			// Sends payprice as it stood when the task started, which is the value from the last
			// successful fetch.
			paramsList.add(new BasicNameValuePair("price",payprice+""));
		}
		@Override
		protected String doInBackground(String... arg0) {
			String re=httpUtil.queryStringForPost("fukuan_pay",paramsList);
			
			if(re.equals("601")){
				errorString="601";
			}else{
				try{
					jobj=new JSONObject(re);
					// Only a state of 0 is treated as failure; any other state counts as success,
					// and no data is read from the reply.
					if(jobj.getInt("state")==0){
						errcode=jobj.getInt("code");
						errorString="err";
						if(jobj.getInt("code")==201)
							errorString=getString(R.string.err_201);
						if(jobj.getInt("code")==130)
							errorString=getString(R.string.err_130);
						if(jobj.getInt("code")==102)
							errorString=getString(R.string.err_102);
						if(jobj.getInt("code")==350)
							errorString=getString(R.string.err_350);
						if(jobj.getInt("code")==250)
							errorString=getString(R.string.err_250);
						if(jobj.getInt("code")==300)
							errorString=getString(R.string.err_300);
						
						if(jobj.getInt("code")==202)
							errorString=getString(R.string.err_payfor_202);
						if(jobj.getInt("code")==203)
							errorString=getString(R.string.err_payfor_203);
						if(jobj.getInt("code")==204)
							errorString=getString(R.string.err_payfor_204);
						if(jobj.getInt("code")==205)
							errorString=getString(R.string.err_payfor_205);
						if(jobj.getInt("code")==206)
							errorString=getString(R.string.err_payfor_206);
					}
				}
				catch(Exception e){errorString=getString(R.string.err_300);}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{	
			try{
				iSetPayForTask = null;
				// The dialog is cancelable, so the user may already have closed it.
				if(pd.isShowing()){
				   pd.dismiss();
				}
				if(errorString==null){  
					// Records "payforset" as true before closing this screen.
					isPreferences.updateSp("payforset", true);
					finish();
				}
				else{
					comFunction.toastMsg(errorString, payforActivity.this,errcode);				
					errorString=null;
				}
			}
			catch(Exception e){}
	    }
	}	
}
