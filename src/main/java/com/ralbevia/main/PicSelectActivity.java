/*
 * Lets the user pick images from the device's albums, or take one new photo, and returns the
 * chosen paths under the "maplist" extra as a list of maps. onCreate wires the buttons and reads
 * an optional pick limit, then showPic scans folders on a worker thread and hands the result to
 * handler, which builds the album popup and the image grid once. Each grid entry is a map with
 * "map_path" and a "map_isselect" state: "0" unselected, "1" selected, "2" the camera tile.
 * Choosing an album in the popup rebuilds both lists and drops the current selection. The camera
 * path writes into a cache file whose name survives recreation through saved state.
 */
package com.ralbevia.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevia.wxpic.AlbumAdapter;
import com.ralbevia.wxpic.AlbumBean;
import com.ralbevia.wxpic.AlbumHelper;
import com.ralbevia.wxpic.PicSelectAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PicSelectActivity extends FragmentActivity{

	private static boolean isOpened = false;

	private List<AlbumBean> mAlbumBean;
	/**
	 * Backs the album popup; rebuilt by initAlbumList on every album choice, with exactly one row
	 * marked "ab_isselect" = "1".
	 */
	private List<HashMap<String, Object>> albumlst;
	/**
	 * Backs the image grid; set to null in onDestroy, which handler checks before touching the
	 * lists.
	 */
	private List<HashMap<String, Object>> maplst;
	private AlbumAdapter mAlbumAdapter;
	private PicSelectAdapter mPicSelectAdapter;

	private AsyncImageLoader iAsyncImageLoader;

	private RelativeLayout rl_foot;
	private TextView tv_back;
	private TextView tv_title;
	private TextView tv_complete;
	private TextView tv_album;
	private GridView mGridView;
	private ListView mListView;
	private PopupWindow popWindow;

	/**
	 * Decor view height, re-measured on each popup show to place the popup near the bottom.
	 */
	private int height = 0;
	private static final int SCAN_OK = 0x1001; //相册列表扫描
	private static final int CAMERA_REQUEST_CODE = 1; //照相回调ID
	private String TAG = "PicSelect";
	/**
	 * Zero means no limit; when nonzero the complete button shows a "count/limit" counter.
	 */
	private int pic_sel_limit = 0;
	/**
	 * Number of entries in maplst marked "1"; reset to 0 whenever the grid is rebuilt.
	 */
	private int has_sel_count = 0;
	private String TMP_IMAGE_FILE_NAME = "";
	private File cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cu_pic_select);

		// The loader gets the same tag string as the grid adapter below, and clearMap evicts paths
		// through it.
		iAsyncImageLoader = new AsyncImageLoader((CUApplication)getApplication(), TAG+"_map");
		cache = new File(Environment.getExternalStorageDirectory(),"ComUtils/cache");
		// The camera writes its output into this directory, so it must exist before takePhoto
		// runs.
		if (!cache.exists()) {
			cache.mkdirs();
		}
		// After recreation the camera result still needs the file name chosen before the camera
		// was launched.
		if (savedInstanceState != null) {
			TMP_IMAGE_FILE_NAME = savedInstanceState.getString("TMP_IMAGE_FILE_NAME");
		}

		tv_back = (TextView) findViewById(R.id.cu_tv_back);
		tv_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		tv_complete = (TextView) findViewById(R.id.cu_tv_complete);
		tv_complete.setText(getString(R.string.cu_tv_complete));
		// Returns only the entries marked "1"; the ArrayList from getSelectedItem is Serializable,
		// so the cast holds.
		tv_complete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				List<HashMap<String, Object>> selmaplst = getSelectedItem();
				Intent intent = new Intent();
				intent.putExtra("maplist", (Serializable) selmaplst);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		tv_title = (TextView) findViewById(R.id.cu_tv_title);
		tv_title.setText(getString(R.string.cu_tv_map));

		tv_album = (TextView) findViewById(R.id.tv_album);
		tv_album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindowShow();
			}
		});

		rl_foot = (RelativeLayout) findViewById(R.id.rl_foot);
		rl_foot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindowShow();
			}
		});

		// getExtras() is null when the activity is started without extras, so the catch also falls
		// back to 0, meaning no limit.
		try{
			pic_sel_limit = getIntent().getExtras().getInt("pic_sel_limit");
		}catch(Exception e){
			pic_sel_limit = 0;
		}

		mGridView = (GridView) findViewById(R.id.child_grid);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		maplst = new ArrayList<HashMap<String, Object>>();
		albumlst = new ArrayList<HashMap<String, Object>>();
		mPicSelectAdapter = new PicSelectAdapter(PicSelectActivity.this, (CUApplication)getApplication(),TAG+"_map", maplst, R.layout.cu_map_list_item,new String[] { "map_path" }, new int[] { R.id.iv_map });
		mGridView.setAdapter(mPicSelectAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (maplst.size() != 0) {
					// The "2" entry is the camera tile, present only at index 0 of the
					// all-pictures view.
					if (maplst.get(position).get("map_isselect").equals("2")){
						takePhoto();
					}else{
						if (maplst.get(position).get("map_isselect").equals("0")) {
							// With a limit of 3 and 3 already selected, a fourth tap only shows a
							// toast and changes nothing.
							if(pic_sel_limit != 0 && has_sel_count >= pic_sel_limit){
								Function.toastMsg(PicSelectActivity.this, getString(R.string.cu_err_map_select_out_limit));
							}else{
								maplst.get(position).put("map_isselect", "1");
								((ImageView) view.findViewById(R.id.iv_select))
								.setImageDrawable(getResources().getDrawable(R.drawable.cu_icon_map_selected));
								has_sel_count = has_sel_count + 1;
								if(pic_sel_limit != 0){
									tv_complete.setText(has_sel_count+"/"+pic_sel_limit);
								}
							}
						} else {
							// Reached for an entry marked "1", so the tap unselects it.
							maplst.get(position).put("map_isselect", "0");
							((ImageView) view.findViewById(R.id.iv_select))
							.setImageDrawable(getResources().getDrawable(R.drawable.cu_icon_map_unselected));
							has_sel_count = has_sel_count - 1;
							// Keeps the counter from going negative.
							if(has_sel_count < 0){
								has_sel_count = 0;
							}
							if(pic_sel_limit != 0){
								tv_complete.setText(has_sel_count+"/"+pic_sel_limit);
							}
						}
					}
				}
			}
		});

		// Runs after the adapter is built, so the scan result can fill maplst behind it.
		showPic();
	}

	private void popWindowShow() {
		// popWindow stays null until a scan returns at least one album, so taps before that do
		// nothing.
		if (!isOpened && popWindow != null) {
			height = getWindow().getDecorView().getHeight();
			WindowManager.LayoutParams ll = getWindow().getAttributes();
			// Dims the activity while the popup is up; the popup's dismiss listener restores alpha
			// to 1.
			ll.alpha = 0.3f;
			getWindow().setAttributes(ll);
			popWindow.showAtLocation((View) findViewById(android.R.id.content),
					Gravity.NO_GRAVITY, 0,
					height - Function.dip2px(PicSelectActivity.this, 448));
		} else if (popWindow != null) {
			popWindow.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the camera may outlive this process; its result needs the file name
		outState.putString("TMP_IMAGE_FILE_NAME", TMP_IMAGE_FILE_NAME);
	}

	@Override
	protected void onDestroy() {
		// Evicts cached images first; maplst is then nulled so a late scan result is ignored by
		// handler.
		clearMap();
		maplst.clear();
		maplst = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Evicts every grid path from the loader cache, then empties the list; the camera tile's empty
	 * path is skipped by cleardoMap.
	 */
	private void clearMap(){
		int len = maplst.size();
		String mpurl = "";
		for(int i=0;i<len;i++){
			mpurl = maplst.get(i).get("map_path").toString();
			cleardoMap(mpurl);
		}
		maplst.clear();
	}

	private void cleardoMap(String url){
		if(!url.equals("")){
			iAsyncImageLoader.removeImageCache(url);
		}
	}

	/**
	 * 后台扫描相册列表
	 */
	private void showPic() {
		// The folder scan runs off the main thread; its result travels back through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = SCAN_OK;
				msg.obj = AlbumHelper.newInstance(PicSelectActivity.this).getFolders();
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Built as a field while the activity is constructed, so messages are handled on the main
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// maplst is null once onDestroy ran; a scan ending after that is dropped
			if (SCAN_OK == msg.what && maplst != null) {
				mAlbumBean = (List<AlbumBean>) msg.obj;
				// A null or empty scan leaves popWindow null, so the album controls stay inert.
				if (mAlbumBean != null && mAlbumBean.size() != 0) {
					showPopWindow();
				}
			}
		}
	};

	/**
	 * 初始化相册列表信息（0x1111 表示"全部图片"）
	 */
	private void initAlbumList(int pt) {
		// pt is either an index into mAlbumBean or 0x1111; only the matching row is marked
		// selected.
		albumlst.clear();

		int len = mAlbumBean.size();
		HashMap<String, Object> map;
		for(int i=0;i<len;i++){
			map = new HashMap<String, Object>();
			map.put("ab_mapcount", mAlbumBean.get(i).count);
			map.put("ab_fdname", mAlbumBean.get(i).folderName);
			map.put("ab_thumbnail",  mAlbumBean.get(i).thumbnail);
			map.put("ab_isselect", "0");
			if(i == pt){
				map.put("ab_isselect", "1");
			}
			albumlst.add(map);
		}

		map = new HashMap<String, Object>();
		map.put("ab_mapcount", "");
		map.put("ab_fdname", getString(R.string.cu_tv_map_all));
		map.put("ab_thumbnail", "");
		// The all-pictures row borrows the first album's thumbnail, or keeps an empty string when
		// there are no albums.
		if(len != 0){
			map.put("ab_thumbnail",  mAlbumBean.get(0).thumbnail);
		}
		map.put("ab_isselect", "0");
		// 0x1111 marks the all-pictures view. Any other pt is an index into mAlbumBean, so album
		// row i+1 in albumlst belongs to album i.
		if(pt == 0x1111){
			map.put("ab_isselect", "1");
		}
		albumlst.add(0,map);
	}

	/**
	 * 初始化图片列表
	 */
	private void initMapList(int pt){

		// Any selection is discarded, so the counter and button text go back to their start
		// values. For example, pt = 2 shows only album 2's images, with no camera tile.
		clearMap();
		maplst.clear();
		tv_complete.setText(getString(R.string.cu_tv_complete));
		has_sel_count = 0;
		// Only the all-pictures view gets the camera tile, placed first so it leads the grid.
		if(pt == 0x1111){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("map_path", "");
			map.put("map_isselect", "2");
			maplst.add(map);

			int len = mAlbumBean.size();
			for(int i=0;i<len;i++){
				initMapList(mAlbumBean.get(i));
			}
		}else{
			initMapList(mAlbumBean.get(pt));
		}
	}
	/**
	 * 初始化图片列表
	 */
	private void initMapList(AlbumBean tAlbumBean){

		// Loops up to the count field rather than sets.size(), so sets must hold at least count
		// entries.
		int len = tAlbumBean.count;
		HashMap<String, Object> map;
		for(int i=0;i<len;i++){
			map = new HashMap<String, Object>();
			map.put("map_path", tAlbumBean.sets.get(i).path);
			map.put("map_isselect", "0");
			maplst.add(map);
		}
	}

	/**
	 * 初始化相册PopWindow
	 */
	private void showPopWindow() {
		// Built once; the first build shows all pictures with nothing selected.
		if (popWindow == null) {
			initAlbumList(0x1111);
			initMapList(0x1111);
			mPicSelectAdapter.notifyDataSetChanged();

			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.cu_pic_select_pop, null);
			mListView = (ListView) view.findViewById(R.id.album_list);
			mAlbumAdapter = new AlbumAdapter(PicSelectActivity.this, (CUApplication)getApplication(),TAG, albumlst, R.layout.cu_pic_list_item,
					new String[] { "ab_thumbnail", "ab_fdname", "ab_mapcount" },
					new int[] { R.id.iv_amap,R.id.tv_fdname, R.id.tv_mapcount });
			mListView.setAdapter(mAlbumAdapter);

			popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					Function.dip2px(PicSelectActivity.this, 400), true);
			popWindow.setOutsideTouchable(true);
			popWindow.setBackgroundDrawable(new BitmapDrawable());
			popWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					WindowManager.LayoutParams ll = getWindow().getAttributes();
					ll.alpha = 1f;
					getWindow().setAttributes(ll);
				}
			});

			mListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					tv_album.setText(albumlst.get(position).get("ab_fdname").toString());

					// Row 0 is all pictures (0x1111); row 3 maps to album index 2.
					int i = 0x1111;
					if(position != 0){
						i = position - 1;
					}

					initAlbumList(i);
					mAlbumAdapter.notifyDataSetChanged();

					initMapList(i);
					mPicSelectAdapter.notifyDataSetChanged();
					popWindow.dismiss();
				}
			});
		}
	}

	/**
	 * Copies only "map_path" from entries marked "1"; the camera tile ("2") is never included.
	 */
	private List<HashMap<String, Object>> getSelectedItem() {
		List<HashMap<String, Object>> selmaplst = new ArrayList<HashMap<String, Object>>();
		int len = maplst.size();
		for(int i=0;i<len;i++){
			if (maplst.get(i).get("map_isselect").toString().equals("1")) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String path = maplst.get(i).get("map_path").toString();
				map.put("map_path", path);
				selmaplst.add(map);
			}
		}
		return selmaplst;
	}

	private void takePhoto() {
		// 执行拍照前，应该先判断SD卡是否存在
		String SDState = Environment.getExternalStorageState();
		if (SDState.equals(Environment.MEDIA_MOUNTED)) {

			// A new name from the current time in milliseconds plus ".jpg" for each shot, kept in
			// a field for onActivityResult.
			TMP_IMAGE_FILE_NAME = getTempName();

			Intent iCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			iCapture.putExtra("orientation", 0);
			// EXTRA_OUTPUT makes the camera app write the image to this file, so the result
			// intent's data is not read.
			iCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
					new File(cache, TMP_IMAGE_FILE_NAME)));
			startActivityForResult(iCapture, CAMERA_REQUEST_CODE);

		} else {
			Toast.makeText(PicSelectActivity.this, "未检测到CDcard，拍照不可用!", Toast.LENGTH_SHORT).show();
		}
	}

	private String getTempName(){
		return System.currentTimeMillis()+".jpg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture leaves the picker open with its selection unchanged.
		if(requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK){
			List<HashMap<String, Object>> selmaplst = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();

			File tfile = new  File(cache, TMP_IMAGE_FILE_NAME);

			// Returns a one-entry list in the same shape as the complete button's, ignoring any
			// grid selection.
			String path = Function.getRealFilePath(getApplicationContext(), Uri.fromFile(tfile));
			map.put("map_path", path);
			selmaplst.add(map);

			Intent intent = new Intent();
			intent.putExtra("maplist", (Serializable) selmaplst);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}
