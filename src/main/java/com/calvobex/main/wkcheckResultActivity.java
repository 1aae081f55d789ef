/*
 * Shows the stored result of a check for the "ys_id" passed in the intent extras. onCreate binds
 * the views and calls getData, which, when a network is present, runs one GetDataTask posting mid,
 * mtoken and ys_id to "yanshou_result". On success the task shows the remark, converts "star" into
 * rating, redraws the five stars through initStarView, and fills up to four tag views from
 * comma-separated eva_content. On failure it toasts a message chosen by the server code.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class wkcheckResultActivity extends Activity implements View.OnClickListener{
	private  GetDataTask iGetDataTask;
	private SharePreferences isPreferences;
	private String ys_id;
	private TextView tv_back,tv_title,tv_tab_one,tv_tab_two,tv_tab_three,tv_tab_four,tv_remark,tv_star_tab;
	private ImageView iv_star_one,iv_star_two,iv_star_three,iv_star_four,iv_star_five;
	/**
	 * Index 0 is empty and indices 1 to 5 hold the five star labels, so a star count can index it
	 * directly.
	 */
	private String[] startabs;
	/**
	 * Starts at 5 and is replaced by the server's star value before initStarView runs.
	 */
	private int rating = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wkcheck_result);	
		isPreferences = new SharePreferences(this);
		// The activity must be started with extras, otherwise getExtras returns null and this line
		// throws.
		ys_id = getIntent().getExtras().getString("ys_id");
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView)findViewById(R.id.tv_title);	
		tv_title.setText(getString(R.string.tv_o_tocheck));		
		tv_remark = (TextView)findViewById(R.id.tv_remark);
		startabs = new String[] {"",getString(R.string.tv_star_tab_one),getString(R.string.tv_star_tab_two),getString(R.string.tv_star_tab_three),
				getString(R.string.tv_star_tab_four),getString(R.string.tv_star_tab_five)};
		
		tv_star_tab = (TextView)findViewById(R.id.tv_star_tab);

		tv_tab_one = (TextView)findViewById(R.id.tv_tab_one);
		tv_tab_two = (TextView)findViewById(R.id.tv_tab_two);
		tv_tab_three = (TextView)findViewById(R.id.tv_tab_three);
		tv_tab_four = (TextView)findViewById(R.id.tv_tab_four);

		iv_star_one = (ImageView)findViewById(R.id.iv_star_one);
		iv_star_two = (ImageView)findViewById(R.id.iv_star_two);
		iv_star_three = (ImageView)findViewById(R.id.iv_star_three);
		iv_star_four = (ImageView)findViewById(R.id.iv_star_four);
		iv_star_five = (ImageView)findViewById(R.id.iv_star_five);


		getData();		
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case  R.id.tv_back:  // 返回键
			    finish();
			break;
		}
		
	}
	
   /**
    * Star one is always filled, and star k is filled when rating > k - 1. For example, rating 3
    * fills stars one to three and leaves four and five empty; 0 still shows one star, and anything
    * above 5 fills all five.
    */
   private void initStarView()
    {
    	iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
    	iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
    	iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
    	iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
    	iv_star_five.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
    	if (rating > 1)
    	{
    		iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
    	}
    	if (rating > 2)
    	{
    		iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
    	}
    	if (rating > 3)
    	{
    		iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
    	}
    	if (rating > 4)
    	{
    		iv_star_five.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
    	}    	
    }	
	/**
	 * Without a network only a toast appears and no request is made; the null check keeps at most
	 * one task running.
	 */
	public void getData()
	{
		if (!comFunction.isWiFi_3G(this))
		{
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else
		{
			if(iGetDataTask == null){
				iGetDataTask = new GetDataTask();
				iGetDataTask.execute();
			}		
		}			
	}
	
	private class GetDataTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Created with each task and dismissed first in onPostExecute; it can be cancelled by the
		 * user.
		 */
		final ProgressDialog pd = new ProgressDialog(wkcheckResultActivity.this);
		JSONObject jobj = null;
		List<NameValuePair> paramsList;
		String errorString;
		String star,eva_content,my_content;
		int errcode = 0;

		@Override
		protected void onPreExecute()
		{
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("ys_id", ys_id));
	
		}

		@Override
		protected String doInBackground(String... params) 
		{
			String requery = httpUtil.queryStringForPost("yanshou_result",paramsList); 
			Log.i("","tag re2===="+requery);
			if(requery.equals("601"))
			{
				errorString = "601";
			} else
			{
				try
				{											
					jobj = new JSONObject(requery);
					// On state 0, errorString defaults to "err" and is replaced for known codes,
					// while errcode keeps the raw code for the toast.
					if (jobj.getInt("state") == 0)
					{
						errcode =   jobj.getInt("code");
						errorString = "err";
						if   (jobj.getInt("code") == 201)
						{
							errorString = getString(R.string.err_201) ;
						}
						
						if   (jobj.getInt("code") == 130)
						{
							errorString = getString(R.string.err_130) ;
						}
						
						if   (jobj.getInt("code") == 102)
						{
							errorString = getString(R.string.err_102) ;
						}
						
						if   (jobj.getInt("code") == 350)
						{
							errorString = getString(R.string.err_350) ;
						}
						
						if   (jobj.getInt("code") == 250)
						{
							errorString = getString(R.string.err_250) ;
						}
						
						if   (jobj.getInt("code") == 300)
						{
							errorString = getString(R.string.err_300) ;
						}	
						
						if   (jobj.getInt("code") == 202)
						{
							errorString = getString(R.string.err_wkruslt_202) ;
						}						
					}else
					{
						jobj = new JSONObject(jobj.getString("data"));
						// Removes every "null" substring, turning a JSON null into an empty
						// string.
						star = jobj.getString("star").toString().replace("null", "");
						eva_content = jobj.getString("eva_content").toString().replace("null", "");
						my_content = jobj.getString("my_content").toString().replace("null", "");
				            
					}
				} catch (Exception e)
				{
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Cleared before the try, so getData can start a new task even if updating the views
			// throws.
			iGetDataTask = null;
			try
			{
				pd.dismiss();
				if (errorString == null)
				{
					tv_remark.setText(my_content);
					// "star" must be integer text, such as "4" for four stars; a missing or
					// non-numeric value throws here, the empty catch absorbs it, and the tags are
					// left untouched.
					rating = Integer.parseInt(star);
					initStarView();
					if (!eva_content.equals(""))
					{
						// For example, "a,b,c" fills and shows the first three tags; entries after
						// the fourth are ignored.
						String[] options = eva_content.split(",");
						int len = options.length;
						for (int i =0; i<len;i++)
						{
							if (i == 0)
							{
								tv_tab_one.setText(options[i]);
								tv_tab_one.setVisibility(View.VISIBLE);
							}
							if (i == 1)
							{
								tv_tab_two.setText(options[i]);
								tv_tab_two.setVisibility(View.VISIBLE);
							}						
							
							if (i == 2)
							{
								tv_tab_three.setText(options[i]);
								tv_tab_three.setVisibility(View.VISIBLE);
							}
							
							if (i == 3)
							{
								tv_tab_four.setText(options[i]);
								tv_tab_four.setVisibility(View.VISIBLE);
							}						
						}
					}
								
				}else
				{
					// The raw server code is passed along with the message text.
					comFunction.toastMsg(errorString, wkcheckResultActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e){}
		}
	}
	
}
