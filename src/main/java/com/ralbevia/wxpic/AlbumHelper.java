/*
 * Queries MediaStore images, newest modified first, and groups them by bucket name into AlbumBean
 * objects. The folders are kept in the order each bucket first appears, so the first folder holds
 * the newest picture and each folder's thumbnail is its own newest picture. The helper keeps only
 * the application context.
 */
package com.ralbevia.wxpic;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's pictures from MediaStore, grouped by folder.
 */
public class AlbumHelper {
	private final Context context;

	private AlbumHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static AlbumHelper newInstance(Context context) {
		return new AlbumHelper(context);
	}

	/** The picture folders in MediaStore order, newest first; empty when none can be read. */
	public List<AlbumBean> getFolders() {
		LinkedHashMap<String, AlbumBean> folders = new LinkedHashMap<String, AlbumBean>();
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor gives an empty list rather than an exception.
		if (c == null) {
			return new ArrayList<AlbumBean>();
		}
		try {
			while (c.moveToNext()) {
				String path = c.getString(0);
				// Rows without a file path are skipped.
				if (path == null) {
					continue;
				}
				// Pictures without a bucket name all go into one album under an empty name.
				String name = c.getString(1) == null ? "" : c.getString(1);
				AlbumBean bean = folders.get(name);
				if (bean == null) {
					bean = new AlbumBean();
					bean.folderName = name;
					bean.thumbnail = path;
					folders.put(name, bean);
				}
				bean.sets.add(new AlbumItem(path));
				// The count is kept equal to the list size after each add.
				bean.count = bean.sets.size();
			}
		} finally {
			c.close();
		}
		return new ArrayList<AlbumBean>(folders.values());
	}
}
