/*
 * Shows the photos of one case, picked by the "al_id" extra, in a swipeable pager together with
 * its address, area, finish time and upvote count. onCreate starts AnliDataTask, which posts the
 * id and stored credentials to "decorate_case_des"; on success onPostExecute splits case_map on
 * commas into urls, builds an ImagePagerAdapter over them and fills the text views. Tapping the
 * count runs UpvoteTask against "dcase_upvote" when a token is stored, and its up_state decides
 * whether the shown count rises or falls. pagerPosition, urls, up_state and case_upvote are shared
 * by both tasks, the page listener and the save button; before the load they hold 0, an empty
 * array and "0".
 */
package com.calvobex.main;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevia.image.HackyViewPager;
import com.ralbevia.image.ImageDetailFragment;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class alImagesActivity extends FragmentActivity {
    /**
     * up_state "1" marks the case as upvoted by this user; case_upvote is the count as text. Both
     * start at "0" and are rewritten by each task.
     */
    private String al_id,up_state="0",case_upvote="0";
    private HackyViewPager mPager;
    private String[] urls;
    /**
     * Index of the page on screen, kept in step by the page listener so the save button picks the
     * matching URL.
     */
    private int pagerPosition;
    private TextView tv_images_indicator,tv_name,tv_area,tv_time,tv_upvote;
    private ImagePagerAdapter mAdapter;
    private SharePreferences isPreferences;
    private ImageView iv_savetogallery;
    private UpvoteTask iUpvoteTask;
    private AnliDataTask iAnliDataTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alimages);
               
        isPreferences = new SharePreferences(this);
        
        al_id = getIntent().getExtras().getString("al_id");
        tv_images_indicator = (TextView)findViewById(R.id.tv_images_indicator);
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_area = (TextView)findViewById(R.id.tv_area);
        tv_time =  (TextView)findViewById(R.id.tv_time);
        tv_upvote = (TextView)findViewById(R.id.tv_upvote);
        tv_upvote.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
					// An empty or missing mtoken counts as logged out, and the user only gets a
					// toast asking to log in.
					if(!isPreferences.getSp().getString("mtoken", "").equals("")){
						doUpvote();
					}else{
						comFunction.toastMsg(getString(R.string.tv_logining_none), alImagesActivity.this, 0);
					}						
			}
		});
        
        pagerPosition = 0;
        // A position saved under "STATE_POSITION" is read back here and applied with
        // setCurrentItem once the adapter exists.
        if (savedInstanceState != null) {pagerPosition = savedInstanceState.getInt("STATE_POSITION");
        }
        // Starts empty so the save button's bounds check fails until the data arrives.
        urls =new String[]{};
        mPager = (HackyViewPager) findViewById(R.id.pager);
        
        iv_savetogallery = (ImageView)findViewById(R.id.iv_savetogallery);
        iv_savetogallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
					// Nothing is saved before the data has loaded: urls is empty until then.
					if(pagerPosition<urls.length){
						// The target is the app image folder resource joined with the file name
						// taken from the current page's URL.
						comFunction.saveImageToGallery(alImagesActivity.this, getString(R.string.app_imgal_path)+ comFunction.getFileName(urls[pagerPosition]));
					}
			}
		});
        
        getAnli();
    }
    
    /**
     * Same guard as getAnli: no network gives a toast, and taps while a vote is running do
     * nothing.
     */
    private void doUpvote(){
    	if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), alImagesActivity.this, 0);
		}else{
			if(iUpvoteTask ==null){
				iUpvoteTask = new UpvoteTask();
				iUpvoteTask.execute();
			}			
		}
    }
    
    private class UpvoteTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd = new ProgressDialog(alImagesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int code=0;
		@Override
		protected void onPreExecute() {
    		pd.setIndeterminate(true); 
    		pd.setMessage(getString(R.string.tv_data_uping));
    		pd.setCancelable(true);
    		pd.show();
    		
    		
    		errorString=null;
    		paramsList= new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("case_id", al_id));
		}
			
		
		@Override
	    protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("dcase_upvote", paramsList);
			// A "601" reply stores that string itself as the error, which onPostExecute passes to
			// the toast unchanged.
			if(requery.equals("601")){
				errorString = "601";
			}else {
				try{
					jobj =new JSONObject(requery);
					// State 0 is a refusal: errorString starts as "err" and each listed code swaps
					// in its own message, so an unlisted code shows "err"; the code is also kept
					// for the toast.
					if(jobj.getInt("state") ==0){
						code = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code")==201){
							errorString = getString(R.string.err_201);
						}
						if(jobj.getInt("code")==202){
							errorString = getString(R.string.err_202);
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
					}else{
						jobj =new JSONObject(jobj.getString("data"));
						// The text "null" is stripped, so a null up_state becomes "" and counts as
						// not upvoted in onPostExecute.
						up_state = jobj.getString("up_state").toString().replace("null","");
					}
				}catch(Exception ex){
					// A reply that does not parse or lacks a field reports the err_300 message.
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}
		
		 protected void onPostExecute(String result) {
			 iUpvoteTask = null;
			 if(pd.isShowing()){pd.cancel();}
			 if(errorString==null){
				 // case_upvote holds an integer: AnliDataTask reads a null count as 0.
				 int upcnt= Integer.parseInt(case_upvote);
				 // The count is adjusted locally, not refetched: up_state "1" adds one, anything
				 // else subtracts one, floored at 0; for example "5" with state "1" shows 6, and
				 // "0" with state "0" stays 0.
				 if(up_state.equals("1")){
					 tv_upvote.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_heat), null, null, null);
					 upcnt = upcnt +1;
				 }else{
					tv_upvote.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_un_heat), null, null, null);
					upcnt = upcnt-1;
				 }
				 if(upcnt<0){upcnt=0;}
				 // Stored back so the next vote starts from the value now shown.
				 case_upvote =String.valueOf(upcnt);
				 tv_upvote.setText(String.valueOf(upcnt));
			 }else{
				 comFunction.toastMsg(errorString, alImagesActivity.this, code);
				 errorString= null;		
			 }		
		}
    }
    
    /**
     * Starts the load once; without network only a toast appears and the pager stays empty.
     */
    private void getAnli(){
    	if(comFunction.isWiFi_3G(this)){
    		if(iAnliDataTask ==null){
    			iAnliDataTask = new AnliDataTask();
    			iAnliDataTask.execute();
    		}
    	}else{
    		comFunction.toastMsg(getString(R.string.err_not_netlink), alImagesActivity.this, 0);
    	}
    }
    
    private class AnliDataTask extends AsyncTask<String, Void, String>{
    	String errorString; 
    	String case_map,case_name,case_area,case_donetime;    	
    	List<NameValuePair> paramsList;
    	JSONObject jobj = null;
    	int errcode=0;

    	@Override
    	protected void onPreExecute() {
    		errorString=null;
    		paramsList= new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("case_id", al_id));
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			}
		
		@Override
	    protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("decorate_case_des", paramsList);
			Log.i("", "tag sss main="+requery);
			// As in UpvoteTask, "601" is passed through as the toast text itself.
			if(requery=="601"){
				errorString= "601";
				requery = null;
			}else{
				try{
					jobj =new JSONObject(requery);
					// State 0 shows the server's "msg" text, replaced by err_250 for code 250.
					if(jobj.getInt("state") ==0){
						errcode =jobj.getInt("code");
						errorString = jobj.getString("msg");
						if(jobj.getInt("code")==250){
							errorString = getString(R.string.err_250);
						}
						requery=null;
					}else{
						jobj =new JSONObject(jobj.getString("data"));
						// Each "null" text is removed so absent fields show as blank rather than
						// the word null.
						case_map = jobj.getString("case_map").toString().replace("null","");
						case_name = jobj.getString("case_address").toString().replace("null","");
						// The area goes into the tv_mji_pfan template by replacing its literal
						// "%1$s" instead of formatting the string.
						case_area = getString(R.string.tv_mji_pfan).replace("%1$s", jobj.getString("case_area").toString().replace("null",""));
						case_donetime = getString(R.string.tv_alimage_time_tab)+ jobj.getString("case_donetime").toString().replace("null","");
						case_upvote = jobj.optInt("case_upvote")+"";
						up_state = jobj.getString("up_state").toString().replace("null","");
					}
				}catch(Exception ex){
					Log.i("", "tag sss sucss=="+ex.getMessage());
					requery=null;
					errorString = getString(R.string.err_300);
				}
			}
			// Returns null on every failure; onPostExecute ignores the result and checks
			// errorString instead.
			return requery;
		}
		
		 protected void onPostExecute(String result) {
			 iAnliDataTask = null;
			 try{
				 if(errorString==null){
					 // Splitting "a.jpg,b.jpg" gives two pages; an empty case_map still gives one
					 // page, with an empty URL.
					 urls =case_map.split(",");
					 mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
					 mPager.setAdapter(mAdapter);
					 // The indicator reads page 1 of the count at first; the listener then shows
					 // position + 1 after each swipe.
					 CharSequence text = getString(R.string.tv_images_indicator, 1, mPager.getAdapter().getCount());
					 tv_images_indicator.setText(text);
					 
					 mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	                        @Override
	                        public void onPageSelected(int position) {
	                             pagerPosition = position;
	                             CharSequence text = getString(R.string.tv_images_indicator, position + 1, mPager.getAdapter().getCount());
	                             tv_images_indicator .setText(text);
	                        }
	                        @Override
	                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	                        }
	                        @Override
	                        public void onPageScrollStateChanged(int state) {
	                        }
					 });	

					 // Applies a restored position; with the default 0 the pager stays on the
					 // first page.
					 mPager.setCurrentItem(pagerPosition);
					 tv_name.setText(case_name);
					 tv_area.setText(case_area);
					 tv_time.setText(case_donetime);
					 tv_upvote.setText(case_upvote);
					 if(up_state.equals("1")){
						 tv_upvote.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_heat), null, null, null);
					 }else{
						tv_upvote.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_un_heat), null, null, null);
					 }	 
				 }else{
					 comFunction.toastMsg(errorString, alImagesActivity.this, errcode);
					 errorString= null;				
				 }			 
			 }catch(Exception ex){
				 // Any failure here is only logged, leaving the screen unfilled; a reply that does
				 // not parse already shows the busy message.
				 Log.i("", "tag mpurl"+ex.getMessage());
			 }	
		}		
	}	
   
    /**
     * FragmentStatePagerAdapter drops fragments that scroll away and rebuilds them through
     * getItem, each as an ImageDetailFragment for the URL at that position.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public String[] fileList;
        public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
            super(fm);
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            // A null list yields no pages rather than throwing.
            return fileList == null ? 0 : fileList.length;
        }

        @Override
        public Fragment getItem(int position) {
            String url = fileList[position];
            return ImageDetailFragment.newInstance(url);
        }
    }

}
