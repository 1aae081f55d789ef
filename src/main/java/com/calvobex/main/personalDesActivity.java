/*
 * Edits the signed-in user's profile: name, sex, signature, province and city, and avatar.
 * onCreate fills the views from SharePreferences and turns the stored province and city names into
 * indices into AddressData. The sex and area dialogs update int_sex, int_province and int_city,
 * and SavePersonalTask sends those indices' values to "personal_edit"; on success it writes the
 * same values back to preferences. The avatar takes a separate path: LogoDialog returns an image
 * path, which is scaled, saved and uploaded through UploadUtil. onUploadDone passes the reply to
 * mhandler, which renames the local file to the server's name and keeps that name in
 * IMAGE_FILE_NAME for the next save.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.ralbevia.main.LogoDialog;
import com.ralbevia.wheelview.TosGallery;
import com.ralbevia.wheelview.Utils;
import com.ralbevia.wheelview.WheelView2;
import com.calvobex.function.comFunction;
import com.calvobex.net.UploadUtil;
import com.calvobex.net.UploadUtil.OnUploadProcessListener;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.AddressData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnUploadProcessListener so that toUploadFile can register the activity with
 * UploadUtil and get the upload result back in onUploadDone.
 */
public class personalDesActivity extends Activity implements OnClickListener,OnUploadProcessListener{
	private EditText et_name,et_sign;
	private TextView tv_address_one,tv_sex;
	private TextView tv_back,tv_send,tv_title;
	private LinearLayout ll_logo;
	private LogoDialog mLogoDialog;
	private ImageView iv_map;
	/**
	 * Path of the last avatar chosen in LogoDialog. It is null until one is chosen and is renamed
	 * after a successful upload. Being non-null is what makes a save store m_logo.
	 */
	private String mapSavePath;
	/**
	 * wheel 滚动选择器
	 */
	private Dialog mAreaDialog;
	/**
	 * The two wheels are created only inside areaDialog, so they are null until the area dialog
	 * has been opened once.
	 */
	private WheelView2 wv_province,wv_city;
	/**
	 * int_province indexes AddressData.PROVINCES and int_city indexes CITIES[int_province].
	 * int_sex is 1 for boy and 0 for girl, and is sent and stored as that digit string.
	 */
	private int int_province=0,int_city=0,int_sex=0;
	/**
	 * Backing lists for the two wheels. Each TextInfo's mIndex equals its position, so a wheel
	 * position is also an AddressData index. mCities is refilled in place by setProvince.
	 */
	ArrayList<TextInfo> mProvinces=new ArrayList<TextInfo>();
	ArrayList<TextInfo> mCities=new ArrayList<TextInfo>();
	
	private ProgressDialog iPDialog;
	private SharePreferences isPreferences;
	/**
	 * Non-null while a save is running. onPostExecute resets it, so repeated taps on save do not
	 * start a second request.
	 */
	private SavePersonalTask iSavePersonalTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_des);
		isPreferences=new SharePreferences(this);
		
		iPDialog=new ProgressDialog(this);
		iPDialog.setIndeterminate(true);
		iPDialog.setMessage(getString(R.string.tv_map_uploading));
		iPDialog.setCancelable(true);
		
		tv_back=(TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_send=(TextView) findViewById(R.id.tv_next);
		tv_send.setText(getString(R.string.tv_save));
		tv_send.setVisibility(View.VISIBLE);
		tv_send.setOnClickListener(this);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_personal));
		ll_logo=(LinearLayout) findViewById(R.id.ll_logo);
		ll_logo.setOnClickListener(this);
		
		et_name=(EditText) findViewById(R.id.et_name);
		tv_sex=(TextView) findViewById(R.id.tv_sex);
		tv_sex.setOnClickListener(this);
		et_sign=(EditText) findViewById(R.id.et_sign);
		
		tv_address_one=(TextView) findViewById(R.id.tv_address_one);
		tv_address_one.setOnClickListener(this);
		
		// Stored keys: m_name, m_logo, m_sex, m_sign, m_prce and m_city. Each defaults to empty,
		// except m_sex, which defaults to "0".
		et_name.setText(isPreferences.getSp().getString("m_name", ""));
		iv_map=(ImageView)findViewById(R.id.iv_map);
		if(!isPreferences.getSp().getString("m_logo", "").equals("")){
			// Size passed to setCircleMap is 50dp in pixels; at density 2.0 that is 100.
			int rd=(int)(50*getResources().getDisplayMetrics().density);
			Function.setCircleMap((GITMApplication)getApplication(),"personalDes", iv_map, isPreferences.getSp().getString("m_logo", ""),rd);
		}
		// Only a stored "1" shows boy. Any other value, including the default "0", shows girl and
		// sets int_sex to 0.
		if(isPreferences.getSp().getString("m_sex", "0").equals("1")){
			int_sex=1;
			tv_sex.setText(getString(R.string.tv_boy));
		}else{
			int_sex=0;
			tv_sex.setText(getString(R.string.tv_girl));
		}
		et_sign.setText(isPreferences.getSp().getString("m_sign", ""));
		// When province and city have the same name, the name is shown once; otherwise the two are
		// joined with no separator. tv_yes in areaDialog uses the same rule.
		if(isPreferences.getSp().getString("m_prce", "").equals(isPreferences.getSp().getString("m_city", ""))){
			tv_address_one.setText(isPreferences.getSp().getString("m_prce", ""));
		}else{
			tv_address_one.setText(isPreferences.getSp().getString("m_prce", "")+isPreferences.getSp().getString("m_city", ""));
		}
		// indexOf returns -1 for a name that is not found, including an empty one, and Math.max
		// turns that into 0. The city is then looked up in the list of the clamped province, so a
		// missing province makes the city search use the first province's cities.
		int_province=Math.max(0, Arrays.asList(AddressData.PROVINCES).indexOf(isPreferences.getSp().getString("m_prce", "")));
		int_city=Math.max(0, Arrays.asList(AddressData.CITIES[int_province]).indexOf(isPreferences.getSp().getString("m_city", "")));
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_back:
				finish();
				break;
			case R.id.tv_next:
				// A save is started only with a network connection and only if no save task is
				// already running.
				if(comFunction.isWiFi_3G(this)){
					if(iSavePersonalTask==null){
						iSavePersonalTask=new SavePersonalTask();
						iSavePersonalTask.execute(new String[]{});
					}
				}else{
					comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
				}
				
				break;
			case R.id.tv_sex:
				sexAlertShow();
				
				break;
			case R.id.tv_address_one:
				areaDialog();
				break;
			case R.id.ll_logo:
				logoDialogShow();
				break;
		}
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
	
	private void sexAlertShow(){
		View mView = LayoutInflater.from(this).inflate(R.layout.sex_dialog, null);
		// Dialog width is the screen width less 50dp; for example 1080px at density 3 gives
		// 1080-150=930px.
		int dWidth=getResources().getDisplayMetrics().widthPixels-(int) (50*getResources().getDisplayMetrics().density);
		final Dialog mDialog=new Dialog(this,R.style.iDialog2);
		mDialog.setContentView(mView,new LayoutParams(dWidth, LayoutParams.WRAP_CONTENT));
		TextView tv_sex_men=(TextView) mView.findViewById(R.id.tv_sex_men);
		tv_sex_men.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				int_sex=1;
				tv_sex.setText(getString(R.string.tv_boy));
			}
		});
		TextView tv_sex_women=(TextView) mView.findViewById(R.id.tv_sex_women);
		tv_sex_women.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				int_sex=0;
				tv_sex.setText(getString(R.string.tv_girl));
			}
		});
		mDialog.show();
	}
	private void areaDialog(){
		// The dialog is built on first use and reused afterwards, so the province list is filled
		// only once. That first build sets both indices to 0 and selects the first entries, which
		// replaces the indices onCreate derived from the stored area.
		if(mAreaDialog==null){
			View mView = LayoutInflater.from(this).inflate(R.layout.area_dialog, null);
			TextView  tv_title=(TextView)mView.findViewById(R.id.tv_title);
			tv_title.setText(getString(R.string.tv_address_hint3));
			int len = AddressData.PROVINCES.length;
			int_province=0;
	        for (int i = 0; i < len; i++) {
	            String province = AddressData.PROVINCES[i];
	            mProvinces.add(new TextInfo(i,province,false));
	        }
			len = AddressData.CITIES[int_province].length;
			for (int i = 0; i < len; i++) {
	            String city = AddressData.CITIES[int_province][i];
	            mCities.add(new TextInfo(i,city,false));
	        }
			int_city=0;
			wv_province=(WheelView2) mView.findViewById(R.id.wv_province);
			wv_province.setOnEndFlingListener(mListener);
			wv_province.setSoundEffectsEnabled(true);
			wv_province.setAdapter(new WheelTextAdapter(this));
			((WheelTextAdapter)wv_province.getAdapter()).setData(mProvinces);
			wv_city=(WheelView2) mView.findViewById(R.id.wv_city);
			wv_city.setOnEndFlingListener(mListener);
			wv_city.setSoundEffectsEnabled(true);
			wv_city.setAdapter(new WheelTextAdapter(this));
			((WheelTextAdapter)wv_city.getAdapter()).setData(mCities);
			wv_province.setSelection(int_province);
			wv_city.setSelection(int_city);
			TextView tv_cancel=(TextView) mView.findViewById(R.id.tv_cancel);
			// Cancel only closes the dialog. The indices already follow the wheels through
			// mListener, so a choice scrolled to before cancelling stays in int_province and
			// int_city and is what a later save sends.
			tv_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAreaDialog.dismiss();
				}
			});
			TextView tv_yes=(TextView) mView.findViewById(R.id.tv_yes);
			tv_yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAreaDialog.dismiss();
					// The label is built from the current indices. It is not saved until
					// SavePersonalTask succeeds.
					if(mProvinces.get(int_province).mText.equals(mCities.get(int_city).mText)){
						tv_address_one.setText(mProvinces.get(int_province).mText);
					}else{
						tv_address_one.setText(mProvinces.get(int_province).mText+mCities.get(int_city).mText);
					}
				}
			});
			int dWidth=getResources().getDisplayMetrics().widthPixels-(int) (50*getResources().getDisplayMetrics().density);
			mAreaDialog=new Dialog(this,R.style.iDialog2);
			mAreaDialog.setContentView(mView,new LayoutParams(dWidth, LayoutParams.WRAP_CONTENT));
		}
		if(!mAreaDialog.isShowing()){
			mAreaDialog.show();
		}
	}
	/**
	 * One listener serves both wheels and tells them apart by identity. When a fling ends, the
	 * selected position is looked up in the matching list and its mIndex is passed on.
	 */
	private TosGallery.OnEndFlingListener mListener = new TosGallery.OnEndFlingListener() {
        @Override
        public void onEndFling(TosGallery v) {
            int pos = v.getSelectedItemPosition();
            if (v == wv_province) {
                TextInfo info = mProvinces.get(pos);
                setProvince(info.mIndex);
            } else if (v == wv_city){
                TextInfo info = mCities.get(pos);
                setCity(info.mIndex);
            }
        }
    };
    private void setCity(int city) {
    	System.out.println(int_city+"   chengshi");
        // Only records the index; changing the city does not affect the province list.
        if (city != int_city) {
        	int_city = city;
        }
    }
    /**
     * Changing province rebuilds the city list in place and resets the city and its wheel to 0.
     * This keeps int_city within CITIES[int_province].
     */
    private void setProvince(int pro) {
        if (pro != int_province) {
        	 int_province = pro;
            mCities.clear();
            int len = AddressData.CITIES[int_province].length;
            for (int i = 0; i < len; i++) {
                String city = AddressData.CITIES[int_province][i];
                mCities.add(new TextInfo(i,city,false));
            }
            ((WheelTextAdapter)wv_city.getAdapter()).setData(mCities);
            wv_city.setSelection(0);
            int_city = 0;
        }
    }
    /**
     * Text and colour for one wheel row. mColor is black unless isSelected is true, and every
     * TextInfo created in this file passes false. As an inner class it reads the activity's
     * resources.
     */
    protected class TextInfo {
        public int mColor = getResources().getColor(R.color.cr_black1);
        public boolean mIsSelected = false;
        public String mText;
        public int mIndex;

        public TextInfo(int index,String text, boolean isSelected) {
        	mIndex = index;
            mText = text;
            mIsSelected = isSelected;
            if (isSelected) 
                mColor = getResources().getColor(R.color.cr_blue1);
        }
    }
    /**
     * Adapter that draws each TextInfo as a centred TextView. setData swaps the list and refreshes
     * the wheel. getItem and getItemId return fixed values, so callers read rows from mProvinces
     * and mCities instead.
     */
    protected class WheelTextAdapter extends BaseAdapter {
        ArrayList<TextInfo> mData = null;
        int mWidth = LayoutParams.WRAP_CONTENT;
        int mHeight = LayoutParams.WRAP_CONTENT;
        Context mContext = null;

        public WheelTextAdapter(Context context) {
            mContext = context;
            mHeight = (int) Utils.pixelToDp(context, mHeight);
        }

        public void setData(ArrayList<TextInfo> data) {
            mData = data;
            notifyDataSetChanged();
        }
        
        public void setItemSize(int width, int height) {
            mWidth = width;
            mHeight = (int) Utils.pixelToDp(mContext, height);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            // Layout params, gravity, size and default colour are set only when a new TextView is
            // made; recycled views keep them. Text and colour are set on every call.
            if (convertView == null) { 
                convertView = new TextView(mContext);
                TosGallery.LayoutParams params = new TosGallery.LayoutParams(mWidth, mHeight);
                convertView.setLayoutParams(params);
                textView = (TextView) convertView;
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                textView.setTextColor(getResources().getColor(R.color.cr_black1));
            }
            
            if (textView == null) {
                textView = (TextView) convertView;
            }
            
            // mData.get can throw for a position outside the list. Because the exception is only
            // logged, the view keeps whatever text it had before.
            try{
            	TextInfo info = mData.get(position);
            	textView.setText(info.mText);
            	textView.setTextColor(info.mColor);
            } catch (Exception e){
            	Log.i("", "tag ssss==s=s=s=s"+e.getMessage()+"== pt =="+ position);
            }

            return convertView;
        }
    }
    /****** uplogo ***********/
    private void logoDialogShow(){
    	// The dialog is created once. Its onBack gets the path of the chosen image each time one
    	// is picked.
    	if(mLogoDialog==null){
    		 mLogoDialog=new LogoDialog(this,getString(R.string.tv_p_logo_tab),new LogoDialog.OnBackClickListener() {
    			@Override
    			public void onBack(String path) {
    			    mapSavePath=path;
    			    // The image is loaded with a 70dp bound (140px at density 2.0). When that
    			    // succeeds, it overwrites the file at the same path, and the file is uploaded
    			    // either way.
    			    int rd=(int)(70*getResources().getDisplayMetrics().density);
    			    Bitmap iBitmap=Function.getZFBitmapByPath(path, rd);
    			    if(iBitmap!=null){
			    		Function.saveBitmap(iBitmap, path);
			    	}
    			    toUploadFile(path);
    			}
    		})
    		;
    	 }
    	 mLogoDialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Forwards every activity result to the LogoDialog, if it exists, before the default
    	// handling.
    	if(mLogoDialog!=null){
    		mLogoDialog.onActivityResult(requestCode, resultCode, data);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    private void toUploadFile(String mapSavePath)
    {
      // The progress dialog is closed in onUploadDone.
      if(!iPDialog.isShowing()){
    	  iPDialog.show();
      }
      // UploadUtil is a shared instance, so the listener is set again on every upload. The request
      // carries file_param "mlogo" plus the stored mid and mtoken.
      UploadUtil uploadUtil = UploadUtil.getInstance();
      uploadUtil.setOnUploadProcessListener(this); 
      Map<String,String> params = new HashMap<String, String>(); 
      params.put("file_param", "mlogo");
    	  params.put("app_mid",isPreferences.getSp().getString("mid", ""));
    	  params.put("mtoken", isPreferences .getSp().getString("mtoken", ""));
      uploadUtil.uploadFile( mapSavePath,"mlogo", comFunction.uplogourl,params); 
    }
    /**
     * Server file name from the last successful upload. It stays empty until then and is sent as
     * logoname on save.
     */
    private String IMAGE_FILE_NAME="";
    private Handler mhandler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		try{
    			// msg.what carries the responseCode from onUploadDone, and only 1 is treated as a
    			// reply to parse. Within that reply, state 1 is success and any other state shows
    			// the server's msg.
    			if(msg.what==1){
    				JSONObject jobj=new JSONObject(msg.obj.toString());
    				if(jobj.getInt("state")==1){
    					IMAGE_FILE_NAME=jobj.getString("data");
    					// Swaps the file-name part of the path for the server's name and renames
    					// the file to match; for example /p/a.jpg with data "b.jpg" becomes
    					// /p/b.jpg. String.replace swaps every match in the path, not just the
    					// last segment.
    					String newPath=mapSavePath.replace(Function.getFileName(mapSavePath),IMAGE_FILE_NAME );
    					Function.reName(mapSavePath, newPath);
    					mapSavePath=newPath;
    					comFunction.toastMsg(getString(R.string.tv_map_upload_success), personalDesActivity.this, 0);
    					int rd=(int)(50*getResources().getDisplayMetrics().density);
	  	    			Function.setCircleMap((GITMApplication)getApplication(),"personalDes", iv_map, mapSavePath,rd);
    					
    				}else{
    					comFunction.toastMsg(jobj.getString("msg"), personalDesActivity.this, 0);
    				}
    			}else{
    				comFunction.toastMsg(getString(R.string.tv_map_upload_failure), personalDesActivity.this, 0);
    			}
    		}catch(JSONException e){
    		}catch(Exception e){
    		}
    	}
    };
	@Override
	public void onUploadDone(int responseCode, String message) {
		try{
			// Views are not updated here. The code and body are posted to mhandler, whose
			// handleMessage shows toasts and the new avatar.
			iPDialog.dismiss();
			Message msg=new Message();
			msg.what=responseCode;
			msg.obj=message;
			mhandler.sendMessage(msg);
		}catch(Exception e){
		}
	}
	@Override
	public void onUploadProcess(int uploadSize) {
	}
	@Override
	public void initUpload(int fileSize) {
		
	}
	/*** 提交修改个人信息 ********/
	private class SavePersonalTask extends AsyncTask<String, Void, String>{
		/**
		 * Null means success. Otherwise it holds "601", "err", or a resolved error string that
		 * onPostExecute shows as a toast.
		 */
		String errorString;
		/**
		 * This progress dialog belongs to the task and is separate from the upload one.
		 */
		final ProgressDialog pd=new ProgressDialog(personalDesActivity.this);
		JSONObject jobj=null;
		int errcode=0;
		List<NameValuePair> paramsList;
		@Override
		protected void onPreExecute() {
			// The parameters are read from views and fields here, in onPreExecute, which runs on
			// the UI thread before doInBackground.
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("new_name",et_name.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("m_sex",int_sex+""));
			paramsList.add(new BasicNameValuePair("sign",et_sign.getText().toString().trim()));
			
			// Province and city are read from the wheel indices, not from tv_address_one. If the
			// area dialog was never opened, they are the stored m_prce and m_city's positions
			// (0 when not found), so the stored area is sent again.
			paramsList.add(new BasicNameValuePair("province",AddressData.PROVINCES[int_province]));
			// city_name and city_id come from the same [int_province][int_city] position, so they
			// always describe the same entry.
			paramsList.add(new BasicNameValuePair("city_name",AddressData.CITIES[int_province][int_city]));
			paramsList.add(new BasicNameValuePair("city_id",AddressData.C_ID[int_province][int_city]+""));
			// Empty unless an upload has succeeded during this activity's life.
			paramsList.add(new BasicNameValuePair("logoname", IMAGE_FILE_NAME));
		}
		@Override
		protected String doInBackground(String... params) {
			// A raw response of "601" is kept as the error marker itself. Any other reply is
			// parsed as JSON; state 0 or a reply that does not parse sets an error.
			String requery=httpUtil.queryStringForPost("personal_edit", paramsList);
			Log.i("", "tag ssoo="+requery);
			// The task returns null. Its outcome reaches onPostExecute only through errorString
			// and errcode.
			if(requery.equals("601")){
				errorString="601";
			}else{
			try {
				jobj=new JSONObject(requery);
				if(jobj.getInt("state")==0){
					// The code is kept in errcode. Each listed code replaces "err" with its
					// message, and any code not listed leaves "err".
					errcode=jobj.getInt("code");
					errorString="err";
					if(jobj.getInt("code")==201){
						errorString=getString(R.string.err_201);
					}if(jobj.getInt("code")==130){
						errorString=getString(R.string.err_130);
					}if(jobj.getInt("code")==102){
						errorString=getString(R.string.err_102);
					}if(jobj.getInt("code")==350){
						errorString=getString(R.string.err_350);
					}if(jobj.getInt("code")==250){
						errorString=getString(R.string.err_250);
					}
				}
			} catch (Exception e) {
				// Also reached when the reply parses but lacks "state" or "code".
				errorString=getString(R.string.err_300);
			}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			try{
				// Cleared first so another save can start, whatever the outcome.
				iSavePersonalTask=null;
				if(pd.isShowing()){
					pd.dismiss();
				}
				if(errorString==null){
					// Preferences get exactly the values that were sent, so onCreate shows them
					// next time. m_logo changes only if an avatar was chosen during this
					// activity's life.
					isPreferences.updateSp("m_sex", int_sex+"");
					isPreferences.updateSp("m_name",et_name.getText().toString().trim());
					if(mapSavePath!=null){
						isPreferences.updateSp("mlogo_up", true);
						isPreferences.updateSp("m_logo", mapSavePath);
					}
					isPreferences.updateSp("m_sign",et_sign.getText().toString().trim());
					isPreferences.updateSp("m_prce",AddressData.PROVINCES[int_province]);
					isPreferences.updateSp("m_city",AddressData.CITIES[int_province][int_city]);
					comFunction.toastMsg(getString(R.string.tv_personal_save_succ), personalDesActivity.this, 0);
					finish();
				}else{
					// errcode stays 0 for the "601" and unparsed cases, because only a state-0
					// reply sets it.
					comFunction.toastMsg(errorString, personalDesActivity.this,errcode);
					errorString=null;
				}
			}catch(Exception e){
			}
		}
	}
	
}
