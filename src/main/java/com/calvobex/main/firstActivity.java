/*
 * Serves as an entry screen offering login, registration, or going straight to the main screen. On
 * creation it records two preference values and registers a receiver that closes the screen when
 * an "exit" broadcast arrives. The back key needs two presses within two seconds to leave, and
 * leaving goes to the welcome screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.pref.SharePreferences;

public class firstActivity extends Activity implements View.OnClickListener{

	private TextView tv_login,tv_reg,tv_tomain;
	private SharePreferences isPreferences;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);
		isPreferences=new SharePreferences(this);
		tv_login=(TextView) findViewById(R.id.tv_login);
		tv_reg=(TextView) findViewById(R.id.tv_reg);
		tv_tomain=(TextView) findViewById(R.id.tv_tomain);
		tv_login.setOnClickListener(this);
		tv_reg.setOnClickListener(this);
		tv_tomain.setOnClickListener(this);
		// These preference writes run on every creation, not only the first.
		isPreferences.updateSp("fistrun", false);
		isPreferences.updateSp("wlact_from", "main");
		IntentFilter filter = new IntentFilter("exit");
		// Any broadcast with the action "exit" reaches the receiver below, which finishes this
		// screen.
		registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};


	@Override
	public void onClick(View v) {
		// Login and main finish this screen after opening the next one, while registration keeps
		// it on the stack for returning.
		switch (v.getId()) {
		case R.id.tv_login:
			startActivity(new Intent(firstActivity.this, loginActivity.class));
			finish();
			break;
		case R.id.tv_reg:
			startActivity(new Intent(firstActivity.this, regActivity.class));
			break;
		case R.id.tv_tomain:
			finish();
			startActivity(new Intent(firstActivity.this, mainActivity.class));
			break;
		default:
			break;
		}
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a first press at 10000 ms shows the toast and stores 10000; a second press
			// at 11500 ms is within 2000 ms and exits.
			if (System.currentTimeMillis() - exitTime > 2000) {
				comFunction.toastMsg(getString(R.string.app_exit), getApplicationContext(), 0);
				exitTime = System.currentTimeMillis();  
			}else{
				finish();
				startActivity(new Intent(
						firstActivity.this,welcomeActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Every back-key down is consumed here, so the default back handling never runs for
			// it.
			res = true;
		}
		if (!res)
			res = super.onKeyDown(keyCode, event);
		return res;
	}

}
