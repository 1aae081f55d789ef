/*
 * Loads images for views off the main thread, backed by the shared bitmap cache in CUApplication.
 * Each public load method builds a cache key from a prefix, the requested size and the URL, then
 * calls loadBitmap with a processing mode. On a cache hit the bitmap is returned at once and no
 * callback fires. On a miss, null is returned and a worker thread fetches and transforms the
 * image, caches it, and posts it through a Handler to the callback. The tag given at construction
 * marks each key this loader uses, so removeImageCache frees only bitmaps that no other tag still
 * holds.
 */
package com.ralbevia.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class AsyncImageLoader {
	private Context context;
	private CUApplication mCUApplication;
	private String mTag;

	public AsyncImageLoader(CUApplication mCUApplication, String tag) {
		this.mTag = tag;
		this.mCUApplication = mCUApplication;
		this.context = mCUApplication.getApplicationContext();
	}

	public void removeImageCache(String strkey) {
		mCUApplication.removeImageCache(strkey,mTag);
	}

	public interface Callback {
		public void imageLoaded(Bitmap imageBitmap, View mView);
	}

	/**
	 * dotype picks the processing: 0 scales by width, 1 uses width and height, 2 scales by width
	 * and then crops at reqWidth, and 3 calls doImageCrop. Callers must treat a null return as
	 * "the result arrives later through mCallback".
	 */
	private Bitmap loadBitmap(final String url, final String key,
			final String tag, final Callback mCallback, final View mView,
			final int reqWidth, final int reqHeight, final int dotype) {
		Bitmap bitmap = mCUApplication.getBitmapFromMemCache(key, tag);
		if (bitmap == null) {
			final File cache = new File(
					Environment.getExternalStorageDirectory(),
					"ComUtils/cache");

			if (!cache.exists()) {
				cache.mkdirs();
			}
			// new Handler() binds to the calling thread's Looper, so loadBitmap needs a thread
			// with a Looper, and the callback runs on that thread rather than the worker.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					mCallback.imageLoaded((Bitmap) message.obj, mView);
				}
			};
			new Thread() {
				@Override
				public void run() {
					try {
						Uri uri = Function.getImageURI(url, cache);
						String path = Function
								.getRealFilePath(context, uri);
						Bitmap bm = null;
						if (dotype == 0) {
							bm = Function.getZFBitmapByPath(context, path,
									reqWidth);
						}
						if (dotype == 1) {
							bm = Function.getCKBitmapByPath(context, path,
									reqWidth, reqHeight);
						}
						if (dotype == 2) {
							bm = Function.getZFBitmapByPath(context, path,
									reqWidth);
							bm = Function.getCroppedBitmap(bm, reqWidth);
						}
						if (dotype == 3) {
							bm = Function.doImageCrop(bm);
						}
						// Only a non-null result is cached, but the message is sent either way, so
						// the callback can receive null.
						if (bm != null) {
							mCUApplication.addBitmapToMemoryCache(key, tag,
									bm);
						}
						Message message = handler.obtainMessage(0, bm);
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		}
		return bitmap;
	}

	public interface ImageViewCallback extends Callback {
		public void imageLoaded(Bitmap imageBitmap, ImageView mImageView);
	}

	public Bitmap loadCircleBitmap(String mUrl, final ImageView imageView,
			ImageViewCallback imageCallback, final int reqWidth) {
		// Example: reqWidth 120 and URL u give the key "circle_bk_120_" + u, so each width of one
		// image is cached separately.
		return loadBitmap(mUrl, "circle_bk_" + reqWidth + "_" + mUrl, this.mTag,
				imageCallback, imageView, reqWidth, 0, 2);
	}

	public Bitmap loadPicBitmap(String mUrl, final ImageView imageView,
			ImageViewCallback imageCallback, final int reqWidth) {
		// Uses the same mode as loadZFBitmap but the key "min_pic_" + URL, so the two methods
		// cache the same image under different keys.
		return loadBitmap(mUrl, "min_pic_" + mUrl, this.mTag, imageCallback,
				imageView, reqWidth, 0, 0);
	}

	public interface LinearLayoutViewCallback extends Callback {
		public void imageLoaded(Bitmap imageBitmap, LinearLayout mLinearLayout);
	}

	public Bitmap loadBGBitmap(String mUrl, final LinearLayout llView,
			LinearLayoutViewCallback imageCallback, final int reqWidth,
			final int reqHeight) { 
		return loadBitmap(mUrl, "ll_" + reqWidth + "_" + reqHeight + "_" + mUrl,
				this.mTag, imageCallback, llView, reqWidth, reqHeight, 1);
	}

	public Bitmap loadZFBitmap(String mUrl, final ImageView imageView,
			ImageViewCallback imageCallback, final int reqWidth) {
		return loadBitmap(mUrl, "zf_" + reqWidth + "_" + mUrl, this.mTag,
				imageCallback, imageView, reqWidth, 0, 0);
	}

	public Bitmap loadCKBitmap(String mUrl, final ImageView imageView,
			ImageViewCallback imageCallback, final int reqWidth,
			final int reqHeight) { 
		return loadBitmap(mUrl, "ck_" + reqWidth + "_" + reqHeight + "_" + mUrl,
				this.mTag, imageCallback, imageView, reqWidth, reqHeight, 1);
	}

}
