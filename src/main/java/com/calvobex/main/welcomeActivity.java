/*
 * Splash screen that waits one second, then checks external storage, records the installed version
 * and picks the next screen. With no network it opens the launcher on first run or the main screen
 * otherwise. With a network, VersionTask posts the version code to "checkversion" and stores any
 * returned version fields. It then opens the launcher, opens the main screen, or runs LoginTask
 * against "re_login" when a saved password exists. A good login stores the tokens, sends a push
 * alias through mmHandler and connects to the chat server, whose success opens the main screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ralbevia.main.Function;
import com.calvobex.function.AppContext;
import com.calvobex.function.RongCloudEvent;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class welcomeActivity extends Activity
{
	/**
	 * Non-null only while a login request is in flight; VersionTask starts a new one only when
	 * this is null, and LoginTask.onPostExecute sets it back to null.
	 */
	private LoginTask iLoginTask;
	private SharePreferences isPreferences;
	private String versionCode;

	Timer timer = new Timer();
	int timeout = 0;
	/**
	 * Runs once, one second after onCreate, on the Timer's own background thread; it hands setData,
	 * with the toast and the dialog it may show, to the UI thread.
	 */
	TimerTask task = new TimerTask()
	{

		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setData();
				}
			});
		}
	};
	
    /**
     * Message code used both for the first alias request sent after login and for the delayed
     * retries scheduled by mAliasCallback.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private final TagAliasCallback mAliasCallback = new TagAliasCallback()
    {

        @Override
        public void gotResult(int code, String alias, Set<String> tags)
        {
            // Only result code 6002 is retried, and only while a network is connected: the alias
            // is re-sent after 1000 * 60 = 60000 ms through mmHandler. Every other code is
            // dropped, so no further attempt is made.
            switch(code)
            {
                case 6002:
                	if(isConnected(getApplicationContext()))
                	{
                		mmHandler.sendMessageDelayed(mmHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                	}
                    break;
 
                default:
                    break;
            }
        }
    };
		
    /**
     * Built during activity construction on the main thread, so its messages run on the UI thread;
     * msg.obj must be the alias String, and tags are always passed as null.
     */
    private final Handler mmHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            
            switch(msg.what)
            {
                case MSG_SET_ALIAS:
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String)msg.obj, null, mAliasCallback);
                    break;
 
                default:
                    break;
            }
        }
    };		
    
	/**
	 * Clears the "wlact_from", token and version keys and sets "iswelcome" to true before the
	 * timer starts, so onResume and the later tasks see only values written after this point;
	 * onDestroy sets "iswelcome" back to false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		isPreferences = new SharePreferences(this);
		isPreferences.updateSp("wlact_from", "");
		isPreferences.updateSp("iswelcome", true);
		isPreferences.updateSp("mtoken","");
		isPreferences.updateSp("vsn_name","");
		isPreferences.updateSp("vsn_code","");
		isPreferences.updateSp("vsn_apppath","");
		timer.schedule(task, 1000);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * 判断当前是否有网络连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnected(Context context)
	{
		// Returns false when there is no active network at all; otherwise reports whether that
		// network is connected. Used by mAliasCallback to decide whether a retry is worthwhile.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null)
			return ni.isConnected();
		return false;
	}

	@Override
	protected void onResume()
	{
		// Because onCreate cleared "wlact_from", the first resume takes neither branch; "main"
		// closes the splash and "settings" opens the login screen, both set by other screens
		// before returning here.
		if (isPreferences.getSp().getString("wlact_from", "").equals("main"))
		{
			finish();
		}else 
			if (isPreferences.getSp().getString("wlact_from", "").equals("settings"))
		{
			startActivity(new Intent(this, loginActivity.class));
		} 
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy()
	{
		// Sets the flag to false before the process is ended by System.exit on the next lines.
		isPreferences.updateSp("iswelcome",false);
		System.out.println("shuchu:+weclomeActivity Destroyed");
        System.exit(0);
		super.onDestroy();
	}
	
	private void setData()
    {
         // The dialog does not block: the image folder is still created and the version check
         // still runs, and only pressing the button ends the process.
         if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
         { 
           	new AlertDialog.Builder(this).setMessage(getString(R.string.tip_no_sdcard))
				.setPositiveButton(getString(R.string.tv_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						 try {
					           System.exit(0);
					         } catch (Exception e) {}
					}
				}).create().show();
         } 
          Function.mkFilePath(getString(R.string.app_imgal_path)); // 检测SD是否可用写保存图片的文件夹
          getVersion();
    }
	
	/**
	 * 获取版本信息
	 * */
	
	private void getVersion(){
		// The version code is kept as a string for VersionTask's request, and both name and code
		// are stored in preferences. Without WiFi or 3G the app toasts and navigates at once;
		// "fistrun" defaults to true, so a fresh install goes to the launcher.
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try
		{
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e)
		{
			
		}
		versionCode = packInfo.versionCode + "";
		isPreferences.updateSp("app_vname", packInfo.versionName);
		isPreferences.updateSp("app_vcode", packInfo.versionCode);
		if (!comFunction.isWiFi_3G(this))
		{
			
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
			if (isPreferences.getSp().getBoolean("fistrun", true))
			{
				startActivity(new Intent(this, launcherActivity.class).putExtra("act_from", "welcome"));
			} else
			{
				startActivity(new Intent(this, mainActivity.class));
			}
			
		} else
		{
			new VersionTask().execute();   
		} 
	}
	
	private class LoginTask extends AsyncTask<String, Void, String>
	{
		JSONObject jobj;
		List<NameValuePair> paramsList;
		String m_token = "",rongim_token = "",nickname = "",mlogo="",m_type="0";
		String errorString;

		@Override
		protected void onPreExecute()
		{
			jobj = null;
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("m_id", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("password", isPreferences.getSp().getString("mpw", "")));
		}

		@Override
		protected String doInBackground(String... params) 
		{
			// Posts the saved "mid" and "mpw" values; the "601" result becomes the error text
			// itself.
			String requery = httpUtil.queryStringForPost("re_login", paramsList);
			if (requery == "601")
			{
				errorString = "601";
			} else
			{
				try
				{
					jobj = new JSONObject(requery);
					// State 0 means failure: codes 201, 202 and 300 map to messages. Any other
					// code leaves errorString null and m_token empty, so onPostExecute opens no
					// screen.
					if (jobj.getInt("state") == 0)
					{
						if (jobj.getInt("code") == 201)
						{
							errorString = getString(R.string.err_login);
						}
						if (jobj.getInt("code") == 202)
						{
							errorString = getString(R.string.err_202);
						}	
						if (jobj.getInt("code") == 300)
						{
							errorString = getString(R.string.err_300);
						}					
					} else
					{
						jobj = new JSONObject(jobj.getString("data"));
						// replace removes every "null" substring, so a JSON null read as the text
						// "null" becomes "", and a value such as "nullx" would become "x".
						m_token = jobj.getString("m_token").replace("null", "");	
						rongim_token = jobj.getString("ryun_token").replace("null", "");
						nickname = jobj.getString("m_nickname").replace("null", "");
						mlogo = jobj.getString("mlogo").replace("null", "");
						m_type = jobj.getString("m_type").replace("null", "");
					} 
				} catch (Exception e){
					// Any parse failure or missing key is reported with the err_300 message.
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{			  
				iLoginTask = null;
				if (errorString == null)
				{
					// Only a non-empty token counts as a login; the tokens must be stored first
					// because connectRongServer reads "rongim_token" from preferences.
					if (!m_token.equals(""))
					{
						MobclickAgent.onProfileSignIn(isPreferences.getSp().getString("mid", ""));
						isPreferences.updateSp("mtoken", m_token);	
						isPreferences.updateSp("rongim_token", rongim_token);
						isPreferences.updateSp("uname", nickname);
						
						// The first alias attempt is sent at once with the member id; failures
						// re-enter through mAliasCallback.
						mmHandler.sendMessage(mmHandler.obtainMessage(MSG_SET_ALIAS, isPreferences.getSp().getString("mid", "")));										
						System.out.println("mlogo === " + mlogo);
						AppContext.getInstance().insertOrReplaceUserInfos(isPreferences.getSp().getString("mid", ""), nickname,mlogo,m_type);
						connectRongServer();
					}	
				} else
				{
					// On failure the user still reaches the main screen after the toast.
					comFunction.toastMsg(errorString, welcomeActivity.this, 0);
					errorString = null;
					startActivity(new Intent(welcomeActivity.this, mainActivity.class));
				}
			} catch (Exception e)
			{
				Log.i("", "tag sss==repppp=  init" + e.getMessage());
			}
			
		}
	}
	
	/**
	 * 获取版本信息
	 * */
	private class VersionTask extends AsyncTask<String, Void, String>
	{
		JSONObject jobj;
		List<NameValuePair> paramsList;
		String errorString;
		String vsn_name,vsn_code,vsn_apppath;

		@Override
		protected void onPreExecute()
		{
			jobj = null;
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("version_code", versionCode));
			
		}

		@Override
		protected String doInBackground(String... params) 
		{
			// Sends the installed version code. State 0 keeps the server "msg" as errorString,
			// which onPostExecute then clears without showing; parse errors are ignored.
			String requery = httpUtil.queryStringForPost("checkversion", paramsList);
			if (requery == "601")
			{
				errorString = "601";
			} else
			{
				try
				{
					jobj = new JSONObject(requery);
					if (jobj.getInt("state") == 0)
					{
						errorString = jobj.getString("msg");		
					} else
					{
						jobj = new JSONObject(jobj.getString("data"));
						vsn_name = jobj.getString("vsn_name").replace("null", "");	
						vsn_code = jobj.getString("vsn_code").replace("null", "");
						vsn_apppath= jobj.getString("vsn_apppath").replace("null", "");	
				
					} 
				} catch (Exception e){}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{					  
				// The navigation below sits outside this try, so it runs after every outcome,
				// including a failed request or an exception here.
				if (errorString == null)
				{
					if (!vsn_name.equals(""))
					{
						System.out.println("ve name === " + vsn_name );
						System.out.println("ve code  == " + vsn_code  );
						System.out.println("verson path == " + vsn_apppath);						
						isPreferences.updateSp("vsn_name", vsn_name);	
						isPreferences.updateSp("vsn_code", vsn_code);
						isPreferences.updateSp("vsn_apppath", vsn_apppath);						
					}
				}else
				{
					errorString = null;
				}
			} catch (Exception e){}
			// "fistrun" defaults to true; this branch writes true again, leaving the flag
			// unchanged here.
			if (isPreferences.getSp().getBoolean("fistrun", true))
			{
				startActivity(new Intent(welcomeActivity.this, launcherActivity.class).putExtra("act_from", "welcome"));
				isPreferences.updateSp("fistrun", true);
			} else
			{		 
				// A saved password triggers an automatic login, and the iLoginTask guard keeps it
				// to one task; with no password the main screen opens directly.
				if (!isPreferences.getSp().getString("mpw", "").equals(""))
				{
					Log.i("","tag sss=do one");	
					if (iLoginTask == null)
					{
						iLoginTask = new LoginTask();
						iLoginTask.execute();
					}					
				}else
				{
					Log.i("","tag sss=do 2");		
					startActivity(new Intent(welcomeActivity.this, mainActivity.class));
				} 
			}
			
		}
	}
	
	/**
	 * Uses the token stored by LoginTask. Only onSuccess navigates; the token-incorrect and error
	 * callbacks do nothing, so on those outcomes the splash stays on screen.
	 */
	private void connectRongServer()
	{
		RongIM.connect(isPreferences.getSp().getString("rongim_token", ""), new RongIMClient.ConnectCallback()
		{
			@Override
			public void onTokenIncorrect()
			{
			}
	
			@Override
			public void onError(RongIMClient.ErrorCode arg0)
			{
				
			}
	
			@Override
			public void onSuccess(String arg0)
			{
				RongCloudEvent.getInstance().setOtherListener();
	 			startActivity(new Intent(welcomeActivity.this, mainActivity.class));	
			}
		});
	}
	
	
}
