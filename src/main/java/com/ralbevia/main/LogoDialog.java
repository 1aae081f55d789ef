/*
 * Offers a bottom-aligned dialog that picks an image by taking a photo or by choosing one from the
 * gallery, and passes the file path to OnBackClickListener. Each button launches an activity
 * through the host Activity's startActivityForResult with its own request code. The result reaches
 * this dialog only when onActivityResult is called with it. Camera photos are written into an
 * external cache folder under a timestamped name, which TMP_IMAGE_FILE_NAME keeps between launch
 * and result.
 */
package com.ralbevia.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class LogoDialog extends Dialog implements PreferenceManager.OnActivityResultListener {
	private Activity mContext;
	private OnBackClickListener mOnBackClickListener;

	public LogoDialog(Activity context, String title,
			OnBackClickListener mOnBackClickListener) {
		super(context, R.style.cu_iDialog);
		this.mContext = context;
		this.mOnBackClickListener = mOnBackClickListener;
		this.titleString = title;

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.cu_iDialogStyle);
		// The cache folder is created up front so the camera has a directory to write the photo
		// into.
		cache = new File(Environment.getExternalStorageDirectory(),
				"ComUtils/cache");
		if (!cache.exists()) {
			cache.mkdirs();
		}
	}

	private String titleString = null;

	private File cache;

	/**
	 * onActivityResult uses these request codes to tell a camera result from a gallery result.
	 */
	private static final int CAMERA_REQUEST_CODE = 1; // 摄像头
	private static final int IMAGE_REQUEST_CODE = 0;// 相册

	/**
	 * Name of the last photo file asked of the camera, read back when its result arrives.
	 */
	private String TMP_IMAGE_FILE_NAME = "";
	private String getTempName() {
		return System.currentTimeMillis() + ".jpg";

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("deprecation")
		int dWidth = mContext.getResources().getDisplayMetrics().widthPixels;

		View mView = LayoutInflater.from(mContext).inflate(
				R.layout.cu_logo_dialog, null);
		this.setContentView(mView, new ViewGroup.LayoutParams(dWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		((TextView) findViewById(R.id.cu_tv_cancel))
				.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.cu_tv_photograph))
				.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.cu_tv_from_local))
				.setOnClickListener(clickListener);

		// Without a title, both the tab icon and the title text are hidden.
		if (titleString == null) {
			((ImageView) findViewById(R.id.cu_iv_tab)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.cu_tv_ttitle_tab))
					.setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.cu_iv_tab))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.cu_tv_ttitle_tab))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.cu_tv_ttitle_tab))
					.setText(titleString);
		}
	}

	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cu_tv_cancel) {
				dismiss();
			}

			if (v.getId() == R.id.cu_tv_photograph) {
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// Each capture gets a new name, so a time of 1000 ms gives 1000.jpg and an earlier
				// photo keeps its file.
				TMP_IMAGE_FILE_NAME = getTempName();
				intentFromCapture.putExtra("orientation", 0);
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(cache, TMP_IMAGE_FILE_NAME)));
				mContext.startActivityForResult(intentFromCapture,
						CAMERA_REQUEST_CODE);
			}
			if (v.getId() == R.id.cu_tv_from_local) {
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
				intentFromGallery.setType("image/*");
				mContext.startActivityForResult(intentFromGallery,
						IMAGE_REQUEST_CODE);
			}
		}
	};

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, but the dialog closes for any result and false is
		// always returned.
		Log.i("", "tag get map path = dododoo ");
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				getPhotoFromLocal(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				File tfile = new File(cache, TMP_IMAGE_FILE_NAME);
				getPhotoFromCamera(Uri.fromFile(tfile));
				break;
			}
		}
		dismiss();
		return false;
	}

	private void getPhotoFromLocal(Uri mUri) {
		try {
			// Reads the DATA column of the picked image to get its path. If the query or the
			// cursor throws, the exception is swallowed and the listener is not called.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = mContext.managedQuery(mUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			mOnBackClickListener.onBack(path);
		} catch (Exception e) {

		}

	}

	private void getPhotoFromCamera(Uri mUri) {
		// Function.getRealFilePath turns the captured photo's file Uri into a path for the
		// listener.
		String path = Function.getRealFilePath(mContext, mUri);
		mOnBackClickListener.onBack(path);
	}

	/**
	 * Receives the path of the picked or captured image.
	 */
	public interface OnBackClickListener {
		public void onBack(String imgpath);
	}
}
