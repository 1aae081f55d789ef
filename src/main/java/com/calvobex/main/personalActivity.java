/*
 * Shows the user's personal page, with name, avatar, sex icon, balance and a cover image, and
 * links to other screens. Login state (mtoken and mid both non-empty in SharePreferences) decides
 * whether the member panel or the sign-in prompt is shown. ProfileTask fetches the profile over
 * HTTP and writes its fields back to preferences, which onResume reads again. Changing the cover
 * takes this path: LogoDialog returns a path, the image is rescaled in place and uploaded by
 * UploadUtil, and onUploadDone hands the result to mhandler. mhandler renames the local file to
 * the server's name and starts SaveFaceTask to register it. The iProfileTask and iSaveFaceTask
 * fields are set when a task starts and cleared in its onPostExecute, so each task has at most one
 * run in flight.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.ralbevia.main.LogoDialog;
import com.calvobex.function.comFunction;
import com.calvobex.net.UploadUtil;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the click listener and the upload listener, so this activity receives view taps
 * and the upload result callbacks itself.
 */
public class personalActivity extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
	private ImageView iv_settinsgs, iv_six, iv_logo, iv_bgmap, iv_bgmap_two;
	private LinearLayout ll_minfo;
	private SharePreferences isPreferences;
	private TextView tv_mname, tv_myfriends, tv_myorders, tv_rtpaymg, tv_mycollection, tv_share, tv_feedback, tv_msign, tv_cash, tv_remark, tv_cash_in;

	/**
	 * Non-null while a profile request is pending; getProfile checks it to avoid starting a second
	 * request.
	 */
	private ProfileTask iProfileTask;
	/**
	 * Created on the first cover tap and reused afterwards; onActivityResult also forwards results
	 * to it.
	 */
	private LogoDialog mLogoDialog;
	/**
	 * IMAGE_FILE_NAME holds the file name returned by the upload server; SaveFaceTask sends it as
	 * facelogoname.
	 */
	private String mapSavePath, IMAGE_FILE_NAME = "";
	/**
	 * Local path of the chosen cover image; mhandler updates it after the rename, and SaveFaceTask
	 * redraws the cover from it.
	 */
	private String bgmappath = "";
	/**
	 * One progress dialog shared by the whole cover flow: toUploadFile shows it, and mhandler or
	 * SaveFaceTask dismisses it.
	 */
	private ProgressDialog iPDialog;
	private SaveFaceTask iSaveFaceTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		isPreferences = new SharePreferences(this);

		// Font loaded from assets and applied to the menu labels and tv_cash_in.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/FZLTHJW.TTF");

		iPDialog = new ProgressDialog(this);
		iPDialog.setIndeterminate(true);
		iPDialog.setMessage(getString(R.string.tv_map_uploading));
		iPDialog.setCancelable(true);

		iv_settinsgs = (ImageView) findViewById(R.id.iv_settinsgs);
		iv_settinsgs.setOnClickListener(this);
		iv_bgmap = (ImageView) findViewById(R.id.iv_bgmap);
		iv_bgmap.setOnClickListener(this);
		iv_bgmap_two = (ImageView) findViewById(R.id.iv_bgmap_two);
		iv_bgmap_two.setOnClickListener(this);
		tv_remark = (TextView) findViewById(R.id.tv_remark);

		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo.setOnClickListener(this);
		iv_six = (ImageView) findViewById(R.id.iv_six);
		ll_minfo = (LinearLayout) findViewById(R.id.ll_minfo);
		tv_mname = (TextView) findViewById(R.id.tv_mname);
		tv_msign = (TextView) findViewById(R.id.tv_msign);
		tv_msign.setOnClickListener(this);
		tv_cash = (TextView) findViewById(R.id.tv_cash);
		tv_cash.setOnClickListener(this);
		tv_cash_in = (TextView) findViewById(R.id.tv_cash_in);
		tv_cash_in.setTypeface(face);
		tv_cash_in.setOnClickListener(this);

		tv_myfriends = (TextView) findViewById(R.id.tv_myfriends);
		tv_myfriends.setTypeface(face);
		tv_myfriends.setOnClickListener(this);

		tv_myorders = (TextView) findViewById(R.id.tv_myorders);
		tv_myorders.setTypeface(face);
		tv_myorders.setOnClickListener(this);

		tv_rtpaymg = (TextView) findViewById(R.id.tv_rtpaymg);
		tv_rtpaymg.setTypeface(face);
		tv_rtpaymg.setOnClickListener(this);

		tv_mycollection = (TextView) findViewById(R.id.tv_mycollection);
		tv_mycollection.setTypeface(face);
		tv_mycollection.setOnClickListener(this);

		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		tv_feedback.setTypeface(face);
		tv_feedback.setOnClickListener(this);

		tv_share = (TextView) findViewById(R.id.tv_share);
		tv_share.setTypeface(face);
		tv_share.setOnClickListener(this);

		// Both mtoken and mid must be non-empty to count as logged in; only then is the member
		// panel shown and the profile fetched.
		if (!isPreferences.getSp().getString("mtoken", "").equals("") && !isPreferences.getSp().getString("mid", "").equals("")) {
			tv_cash.setVisibility(View.VISIBLE);
			tv_cash_in.setVisibility(View.VISIBLE);
			ll_minfo.setVisibility(View.VISIBLE);
			tv_msign.setVisibility(View.GONE);
			getProfile();
		} else {
			tv_cash.setVisibility(View.GONE);
			tv_cash_in.setVisibility(View.GONE);
			ll_minfo.setVisibility(View.GONE);
			tv_msign.setVisibility(View.VISIBLE);
		}
	}
	
	

	@Override
	protected void onResume() {
		// When the mlogo_up flag is set, the avatar is redrawn from the stored m_logo; rd is 70 dp
		// in pixels, for example 140 at density 2.0. The flag is read here but not cleared.
		if (isPreferences.getSp().getBoolean("mlogo_up", false)) {
			int rd = (int) (70 * getResources().getDisplayMetrics().density);
			Function.setCircleMap((GITMApplication) getApplication(), "personal", iv_logo, isPreferences.getSp().getString("m_logo", ""), rd);
		}
		// Name and sex icon are refreshed from preferences on every resume, so values stored
		// elsewhere appear without a request; "1" picks the boy icon, and any other value,
		// including empty, picks the girl icon.
		tv_mname.setText(isPreferences.getSp().getString("m_name", ""));
		if (isPreferences.getSp().getString("m_sex", "").equals("1")) {
			iv_six.setImageDrawable(getResources().getDrawable(R.drawable.icon_boy));
		} else {
			iv_six.setImageDrawable(getResources().getDrawable(R.drawable.icon_girl));
		}

		// dopay and tgpay are one-shot flags, cleared before the refetch so a later resume does
		// not fetch again; this check needs only mtoken, not mid.
		if (isPreferences.getSp().getBoolean("dopay", false)) {
			isPreferences.updateSp("dopay", false);
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				getProfile();
			}
		}
		if (isPreferences.getSp().getBoolean("tgpay", false)) {
			isPreferences.updateSp("tgpay", false);
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				getProfile();
			}
		}
		// SaveFaceTask sets is_show to "1" after a successful save; onResume only hides the remark
		// and never shows it again.
		if (isPreferences.getSp().getString("is_show", "").equals("1")) {
			tv_remark.setVisibility(View.GONE);
		}
		
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * With no connection it toasts and returns without starting a task; a new task starts only
	 * when none is pending.
	 */
	private void getProfile() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
			return;
		}
		if (iProfileTask == null) {
			iProfileTask = new ProfileTask();
			iProfileTask.execute();
		}
	}

	/**
	 * Chooses a pattern from the number of digits after the first dot, capped at two: "1234.5"
	 * gives "1,234.5", "1234.567" gives "1,234.57" and "1234" gives "1,234". A dot at index 0
	 * counts as no dot, so ".5" uses the integer pattern.
	 */
	public static String fmtThousands(String text) {
		DecimalFormat df = null;
		if (text.indexOf(".") > 0) {
			if ((text.length() - text.indexOf(".") - 1) == 0) {
				df = new DecimalFormat("###,##0.");
			} else if ((text.length() - text.indexOf(".") - 1) == 1) {
				df = new DecimalFormat("###,##0.0");
			} else {
				df = new DecimalFormat("###,##0.00");
			}
		} else {
			df = new DecimalFormat("###,##0");
		}
		// Text that does not parse leaves 0.0, which is then formatted with the chosen pattern,
		// e.g. "abc" gives "0".
		double number = 0.0;
		try {
			number = Double.parseDouble(text);
		} catch (Exception e) {
		}
		return df.format(number);
	}

	/**
	 * Most entries open their screen only with a non-empty mtoken and otherwise open
	 * loginActivity; share, settings and the sign-in label open without that check.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, personalDesActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_share:
			startActivity(new Intent(this, shareActivity.class));
			break;
		// Both cover image views open the same picker dialog, and only for a logged-in user.
		case R.id.iv_bgmap:
			Log.i("", "tag ssss dododododjimka");
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				logoDialogShow();
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.iv_bgmap_two:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				logoDialogShow();
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.iv_settinsgs:
			startActivity(new Intent(this, settingsActivity.class));
			break;
		case R.id.tv_cash:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, cashlogActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_cash_in:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, cashInActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_msign:
			startActivity(new Intent(this, loginActivity.class));
			break;
		case R.id.tv_myfriends:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, myfriendsActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_myorders:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, myordersActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_rtpaymg:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, refundActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_mycollection:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, mycollectionActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		case R.id.tv_feedback:
			if (!isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(this, feedbackActivity.class));
			} else {
				startActivity(new Intent(this, loginActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The callback passed here drives the whole upload, so the dialog is built once and the same
	 * listener is kept for every later tap.
	 */
	private void logoDialogShow() {
		if (mLogoDialog == null) {
			mLogoDialog = new LogoDialog(this, getString(R.string.tv_p_bg_tab), new LogoDialog.OnBackClickListener() {

				@Override
				public void onBack(String path) {
					// The chosen path is stored before the upload so mhandler can rename the file
					// after the server replies. The image is decoded with 640 and 380 as size
					// arguments and, if decoding succeeds, written back over the same path;
					// otherwise the original file is uploaded unchanged.
					mLogoDialog.dismiss();
					bgmappath = path;
					Log.i("", "tag ssss dododo.cyou=" + path);
					Bitmap iBitmap = Function.getCKBitmapByPath(path, 640, 380);
					if (iBitmap != null) {
						Function.saveBitmap(iBitmap, path);
					}

					toUploadFile(path);
				}

			});
		}
		mLogoDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the dialog exists, each activity result goes to it first, then to the superclass.
		if (mLogoDialog != null) {
			mLogoDialog.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The parameter shadows the mapSavePath field. The file is posted under the field name "mlogo"
	 * with app_mid and mtoken to comFunction.upfacelogourl, and this activity is set as listener,
	 * so the outcome arrives in onUploadDone.
	 */
	private void toUploadFile(String mapSavePath) {
		if (!iPDialog.isShowing()) {
			iPDialog.show();
		}
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("file_param", "mlogo");
		params.put("app_mid", isPreferences.getSp().getString("mid", ""));
		params.put("mtoken", isPreferences.getSp().getString("mtoken", ""));
		uploadUtil.uploadFile(mapSavePath, "mlogo", comFunction.upfacelogourl, params);
	}

	/**
	 * Created on the main thread as a field initializer, so it runs there and may touch views.
	 * msg.what is the upload response code: 1 means the upload reached the server, and any other
	 * code toasts a failure.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1) {
					JSONObject jobj = new JSONObject(msg.obj.toString());
					// A state of 1 means the server accepted the file and put its new name in
					// "data".
					if (jobj.getInt("state") == 1) {
						IMAGE_FILE_NAME = jobj.getString("data");
						// Replaces the file-name part of the local path with the server name, e.g.
						// "/dir/a.jpg" with "b.jpg" gives "/dir/b.jpg"; String.replace swaps every
						// occurrence of that substring.
						String newPath = bgmappath.replace(Function.getFileName(bgmappath), IMAGE_FILE_NAME);
						Function.reName(bgmappath, newPath);
						bgmappath = newPath;

						if (comFunction.isWiFi_3G(personalActivity.this)) {
							// If a save is already running, only the dialog is dismissed here.
							if (iSaveFaceTask == null) {
								iSaveFaceTask = new SaveFaceTask();
								iSaveFaceTask.execute();
							} else {
								iPDialog.dismiss();
							}
						} else {
							iPDialog.dismiss();
							comFunction.toastMsg(getString(R.string.err_not_netlink), personalActivity.this, 0);
						}

					} else {
						comFunction.toastMsg(jobj.getString("msg"), personalActivity.this, 0);
					}

				} else {
					comFunction.toastMsg(getString(R.string.tv_map_upload_failure), personalActivity.this, 0);
				}
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			Message msg = new Message();
			msg.what = responseCode;
			msg.obj = message;
			mhandler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUploadProcess(int uploadSize) {
	}

	@Override
	public void initUpload(int fileSize) {
	}

	/**
	 * Second step of the cover change: registers the uploaded file name on the server under the
	 * current member id and token.
	 */
	private class SaveFaceTask extends AsyncTask<String, Void, String> {

		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("facelogoname", IMAGE_FILE_NAME));
		}

		@Override
		protected String doInBackground(String... params) {
			// The reply "601" is kept verbatim as the error. A state of 0 maps known codes to
			// string resources, and other codes keep "err". A parse failure uses err_300. A null
			// errorString means success.
			String requery = httpUtil.queryStringForPost("facelogo_save", paramsList);
			Log.i("", "tag ssoo=" + requery);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201) {
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code") == 130) {
							errorString = getString(R.string.err_130);
						}
						if (jobj.getInt("code") == 102) {
							errorString = getString(R.string.err_102);
						}
						if (jobj.getInt("code") == 350) {
							errorString = getString(R.string.err_350);
						}
						if (jobj.getInt("code") == 250) {
							errorString = getString(R.string.err_250);
						}
					}
				} catch (Exception e) {
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The guard is cleared so a later upload can start another save.
				iPDialog.dismiss();
				iSaveFaceTask = null;
				if (errorString == null) {
					comFunction.toastMsg(getString(R.string.tv_map_upload_success), personalActivity.this, 0);
					// On success is_show is persisted, so onResume keeps the remark hidden
					// afterwards.
					isPreferences.updateSp("is_show", "1");
					tv_remark.setVisibility(View.GONE);

					int wt = getResources().getDisplayMetrics().widthPixels;
					// Cover height keeps a 640:380 ratio to the screen width, e.g. 1080 wide gives
					// 1080*380/640 = 641 after integer division.
					int ht = (getResources().getDisplayMetrics().widthPixels * 380) / 640;
					Function.setCKMap((GITMApplication) getApplication(), "personal", iv_bgmap, bgmappath, wt, ht);
				} else {
					comFunction.toastMsg(errorString, personalActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Loads the member profile, shows it and caches every field in preferences; it uses its own
	 * progress dialog, separate from the upload one.
	 */
	private class ProfileTask extends AsyncTask<String, Void, String> {

		final ProgressDialog pd = new ProgressDialog(personalActivity.this);
		String errorString, m_nickname, m_logo, m_sex, m_sign, m_phone, m_facelogo;
		String m_prce, m_city, m_money, m_alipay;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {
			// The same error mapping as SaveFaceTask, followed by parsing of the "data" object
			// into the profile fields.
			String requery = httpUtil.queryStringForPost("getProfile", paramsList);
			Log.i("", "tag sss123=" + requery);
			if ("601".equals(requery)) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201) {
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code") == 130) {
							errorString = getString(R.string.err_130);
						}
						if (jobj.getInt("code") == 102) {
							errorString = getString(R.string.err_102);
						}
						if (jobj.getInt("code") == 350) {
							errorString = getString(R.string.err_350);
						}
						if (jobj.getInt("code") == 250) {
							errorString = getString(R.string.err_250);
						}
					}
					jobj = new JSONObject(jobj.getString("data"));
					// Each field has every "null" substring removed, so a JSON null stored as text
					// becomes an empty string.
					m_nickname = jobj.getString("m_nickname").replace("null", "");
					m_logo = jobj.getString("m_logo").replace("null", "");
					m_sex = jobj.getString("m_sex").replace("null", "");
					m_sign = jobj.getString("m_tags").replace("null", "");
					m_phone = jobj.getString("m_phone").replace("null", "");
					m_prce = jobj.getString("m_prce").replace("null", "");
					m_city = jobj.getString("m_city").replace("null", "");
					m_money = jobj.getString("m_money").replace("null", "");
					m_facelogo = jobj.getString("m_facelogo").replace("null", "");
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before any UI work, so a later getProfile can start even if the update below
			// throws.
			iProfileTask = null;
			try {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				if (errorString == null) {
					tv_mname.setText(m_nickname);

					// An empty avatar or cover keeps the current image; the remark prompt is shown
					// only when no cover exists.
					if (!m_logo.equals("")) {
						int rd = (int) (70 * getResources().getDisplayMetrics().density);
						Function.setCircleMap((GITMApplication) getApplication(), "personal", iv_logo, m_logo, rd);
					}

					if (!m_facelogo.equals("")) {

						int wt = getResources().getDisplayMetrics().widthPixels;
						int ht = (getResources().getDisplayMetrics().widthPixels * 380) / 640;
						Function.setCKMap((GITMApplication) getApplication(), "personal", iv_bgmap, m_facelogo, wt, ht);
					}

					if (!m_facelogo.equals("")) {
						tv_remark.setVisibility(View.GONE);
					} else {
						tv_remark.setVisibility(View.VISIBLE);
					}

					if (m_sex.equals("1")) {
						iv_six.setImageDrawable(getResources().getDrawable(R.drawable.icon_boy));
					} else {
						iv_six.setImageDrawable(getResources().getDrawable(R.drawable.icon_girl));
					}

					// The balance is shown with a yuan sign through fmtThousands, e.g. "12345.6"
					// shows as "￥12,345.6".
					tv_cash.setText("￥" + fmtThousands(m_money));

					// Writing the fields back lets onResume and other screens read them without
					// another request.
					isPreferences.updateSp("m_name", m_nickname);
					isPreferences.updateSp("m_logo", m_logo);
					isPreferences.updateSp("m_sex", m_sex);
					isPreferences.updateSp("m_sign", m_sign);
					isPreferences.updateSp("m_phone", m_phone);
					isPreferences.updateSp("m_prce", m_prce);
					isPreferences.updateSp("m_city", m_city);
					isPreferences.updateSp("m_money", m_money);
					isPreferences.updateSp("m_facelogo", m_facelogo);
				} else {
					comFunction.toastMsg(errorString, personalActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Daemon timer, so its thread does not keep the process alive.
	 */
	private Timer timer = new Timer(true);
	/**
	 * Applies the same login-state view toggle as onCreate for a message with what 1, and fetches
	 * the profile when logged in.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (isPreferences.getSp().getString("mtoken", "").equals("") || isPreferences.getSp().getString("mid", "").equals("")) {
					tv_cash.setVisibility(View.GONE);
					tv_cash_in.setVisibility(View.GONE);
					ll_minfo.setVisibility(View.GONE);
					tv_msign.setVisibility(View.VISIBLE);
				} else {
					tv_cash.setVisibility(View.VISIBLE);
					tv_cash_in.setVisibility(View.VISIBLE);
					ll_minfo.setVisibility(View.VISIBLE);
					tv_msign.setVisibility(View.GONE);
					getProfile();
				}
			}
		}
	};

	/**
	 * Runs on the timer thread, so instead of touching views it posts what=1 to handler, which
	 * runs on the main thread.
	 */
	private TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

}
