/*
 * Lets the user pick or view a map point and hands it back as a LocationMessage. Opened with a
 * "location" extra, the screen centres on that point and only shows it. Otherwise it asks the
 * Tencent location manager for one fix, and each release of a drag moves the point to the map
 * centre. Every point goes through setPOISearch, a reverse geocode whose listener posts to
 * mHandler, and handleMessage then draws the marker and rebuilds mMsg on the main thread. The
 * confirm button passes mMsg to the callback held in AppContext, and onDestroy fails and clears
 * that callback if it is still set.
 */
package com.calvobex.main;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvobex.function.AppContext;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapActivity;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.UiSettings;

import io.rong.message.LocationMessage;

import org.apache.http.Header;

@SuppressLint("ClickableViewAccessibility")
public class sosoLocationActivity extends MapActivity implements
		TencentLocationListener, View.OnClickListener,Handler.Callback,View.OnTouchListener{
	private TextView tv_back, tv_send, tv_title;
	/**
	 * Codes that onSuccess sends to mHandler; onTouch drops queued RENDER_POI messages when a new
	 * press starts.
	 */
	private static final int RENDER_POI = 1;
	private static final int SHOW_TIPS = 2;
	MapView mMapView;
	TextView mTitle;
	 private TencentSearch mTencentSearch;
	/**
	 * The current point as doubles, written by onCreate, onLocationChanged and onTouch and read by
	 * setPOISearch and handleMessage, so a result is drawn at whatever point is current when it is
	 * handled, not where it was requested.
	 */
	private double lat,lng;
	Button mButton = null;
	Marker marker = null;
	private HandlerThread mHandlerThread;
	Handler mHandler, mWorkHandler;
	/**
	 * Null until the intent supplies it or handleMessage builds it; at start it picks view-only or
	 * picking mode, and at tv_next it picks success or failure.
	 */
	LocationMessage mMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soso_location);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_soso_location));
		tv_send = (TextView) findViewById(R.id.tv_next);
		tv_send.setText(getString(R.string.tv_yes));
		tv_send.setVisibility(View.VISIBLE);
		tv_send.setOnClickListener(this);
	
		mHandlerThread = new HandlerThread("LocationThread");
		mHandlerThread.start();
		mWorkHandler = new Handler(mHandlerThread.getLooper());
		// Bound to the main looper with this activity as Callback, so search results reach
		// handleMessage on the UI thread.
		mHandler = new Handler(this);
		mMapView = (MapView)findViewById(android.R.id.widget_frame);
		 mTencentSearch = new TencentSearch(this);
		if(getIntent().hasExtra("location")){
			mMsg=getIntent().getParcelableExtra("location");
		}
		// A location passed in means view only, so the confirm button is hidden.
		if(mMsg!=null){
			tv_send.setVisibility(View.GONE);
		}
			
		UiSettings mapSetting = mMapView.getUiSettings();
		mapSetting.setLogoPosition(4); // logo position
		mapSetting.setScaleViewPosition(2); // scale bar position
		mapSetting.setZoomGesturesEnabled(true); // pinch zoom
		 if(mMsg==null){
			 Log.i("tag", "tag sss dodoood 00011 ");
			 mMapView.getMap().setZoom(16);
				// Picking mode starts at a fixed centre until the first fix arrives, and only this
				// mode gets the touch listener that re-searches after a drag.
				mMapView.getMap().setCenter(new LatLng(39.909230,116.397428));
				mMapView.setOnTouchListener(this);
				TencentLocationRequest request = TencentLocationRequest.create();
		        TencentLocationManager manager =
		        TencentLocationManager.getInstance(this);
		        // A single request; onLocationChanged unregisters after the first good fix.
		        manager.requestLocationUpdates(request,this);
		 }else{
			 mMapView.getMap().setZoom(16);
			 lat = mMsg.getLat();
		     lng = mMsg.getLng();
			 mMapView.getMap().setCenter(new LatLng(lat, lng));
			 // View-only mode geocodes the given point once and never requests location updates.
			 setPOISearch();
			
		 }
       
       
	
	}

	@Override
	public void onLocationChanged(final TencentLocation tencentLocation, int error, String reason) {
		if (error == TencentLocation.ERROR_OK) {
			// Field and map updates are posted to mHandler so they run on the main looper.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				      Log.i("tag", "tag sss dodoood 00100 lat = "+tencentLocation.getLatitude()+"   lng = "+tencentLocation.getLongitude());
					lat = tencentLocation.getLatitude();
				     lng = tencentLocation.getLongitude();
					mMapView.getMap().setCenter(new LatLng(lat, lng));
							setPOISearch();
				}
			});
			// Updates stop after the first success; an error leaves them running and shows a toast
			// each time.
			TencentLocationManager.getInstance(this).removeUpdates(this);
		} else {
			Toast.makeText(this, "\u5b9a\u4f4d\u5931\u8d25", Toast.LENGTH_SHORT).show();
		}
	}
	private void setPOISearch() {
		// The float cast rounds the query point: near 116 degrees a float step is about 7.6e-6, so
		// the search can use a point up to about 3.8e-6 degrees off, while the marker keeps the
		// double values.
		Geo2AddressParam geo2AddressParam = new Geo2AddressParam()
		        .location(new Location()
		                .lat((float)lat)
		                .lng((float)lng));

		// Asks for nearby POIs, which onSuccess reads for the marker title.
		geo2AddressParam.get_poi(true);
		mTencentSearch.geo2address(geo2AddressParam, listener);
	}

	HttpResponseListener listener = new HttpResponseListener() {
    	

      // Takes the first POI's title; a spot with no POIs nearby gets an empty title. The intent
      // extra picks the message: RENDER_POI when the screen was opened with a location,
      // SHOW_TIPS otherwise.
      @Override
      public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
            Geo2AddressResultObject object = (Geo2AddressResultObject) baseObject;
          String sname = object.result.pois.isEmpty() ? "" : object.result.pois.get(0).title;
          if(getIntent().hasExtra("location")){
               mHandler.obtainMessage(RENDER_POI,sname).sendToTarget();
           }else{
               mHandler.obtainMessage(SHOW_TIPS,sname).sendToTarget();
           }
      }

      // A failed search sends nothing, so the marker and mMsg keep the previous result.
      @Override
      public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
      }
  };


	@Override
	public void onStatusUpdate(String arg0, int arg1, String arg2) {

	}
	@Override
	protected void onDestroy() {
		// A pick still pending at close is answered with failure and then cleared, so no later
		// screen reuses it.
		if (AppContext.getInstance().getLastLocationCallback() != null)
			AppContext.getInstance().getLastLocationCallback()
					.onFailure("\u5931\u8d25");
		AppContext.getInstance().setLastLocationCallback(null);
		TencentLocationManager.getInstance(this).removeUpdates(this);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_next:
			Log.i("", "tag sss dodoo loc= 0 ");
		// mMsg exists here only after handleMessage has run, because the button is hidden when a
		// location was passed in; the callback gets it and is cleared before the screen closes.
		if(mMsg!=null){
				Log.i("", "tag sss dodoo loc= 00 ");
				AppContext.getInstance().getLastLocationCallback()
						.onSuccess(mMsg);
				Log.i("", "tag sss dodoo loc= 000 ");
				AppContext.getInstance().setLastLocationCallback(null);
				finish();
				
			}
		else
			{
			// No result yet: the callback gets a failure but is not cleared, and the screen stays
			// open.
			Log.i("", "tag sss dodoo loc= 1 ");
				AppContext.getInstance().getLastLocationCallback()
						.onFailure("\u5b9a\u4f4d\u5931\u8d25");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Both RENDER_POI and SHOW_TIPS take this same path. Each result clears the overlays, drops
	 * one marker at lat/lng, and rebuilds mMsg, so the last result handled sets what tv_next
	 * sends.
	 */
	@Override
	public boolean handleMessage(Message msg) {
			Log.i("", "tag sss dodoo loc1= 00 ");
			// Clearing first leaves exactly one marker on the map.
			mMapView.getMap().clearAllOverlays();
			String poi =(String)msg.obj;
			Log.i("", "tag sss dodoo loc1= 00 "+poi);
			 marker = mMapView.getMap().addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.title(poi)
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.defaultMarker())
				.draggable(true));
			 marker.showInfoWindow();
		    mMapView.getMap().setCenter(new LatLng(lat, lng));
		    // static map preview of the chosen point
		    Uri uri = Uri.parse("http://apis.map.qq.com/ws/staticmap/v2").buildUpon().appendQueryParameter("size","240*240").
		    		appendQueryParameter("key", "YOUR_TENCENT_MAP_KEY").appendQueryParameter("zoom", "16").
		    		appendQueryParameter("center", lat+","+lng).appendQueryParameter("markers", "color:red|"+lat+","+lng)
		    		.build();
			// The message that tv_next hands back, holding the POI title and the static map
			// preview link.
			mMsg=LocationMessage.obtain(lat, lng, poi, uri);

		// Returning false lets the Handler's own handleMessage run as well, which does nothing by
		// default.
		return false;
	}
	private class POISearchRunnable implements Runnable{

		@Override
		public void run() {
		}

	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// Only clears pending RENDER_POI messages. SHOW_TIPS results still get
        	// handled after a new touch starts.
        	mHandler.removeMessages(RENDER_POI);
            break;
        case MotionEvent.ACTION_UP:
        	// Only picking mode moves the point to the map centre on release.
        	if(tv_send.getVisibility()==View.VISIBLE){
            	lat = mMapView.getMap().getMapCenter().getLatitude();
        	    lng = mMapView.getMap().getMapCenter().getLongitude();
        	    mMapView.getMap().setCenter(new LatLng(lat, lng));
            }
        	
			// Every release starts a new reverse geocode whose result replaces the marker.
			setPOISearch();
			
        default:
            break;
        }
			
		
		return false;
	}
}
