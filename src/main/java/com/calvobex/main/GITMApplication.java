package com.calvobex.main;

import cn.jpush.android.api.JPushInterface;

import com.calvobex.function.AppContext;
import com.calvobex.function.comFunction;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralbevia.main.CUApplication;

import io.rong.imkit.RongIM;

import java.io.File;

/**
 * The app's Application: the library's CUApplication (image cache, image loader) plus the app's
 * own set-up of the local user/group store, RongIM and JPush.
 */
public class GITMApplication extends CUApplication {

	@Override
	public void onCreate() {
		// super.onCreate() runs first because it sets up CUApplication's image loader, which the
		// next lines replace.
		super.onCreate();
		// The image loader keeps the images it shows in the app's image folder under their own
		// file names, where alImagesActivity saves them to the gallery from.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.cu_empty_photo)
						.showImageOnFail(R.drawable.cu_empty_photo).cacheInMemory(true).cacheOnDisk(true).build())
				.diskCache(new UnlimitedDiskCache(new File(getString(R.string.app_imgal_path)), null, new FileNameGenerator() {
					public String generate(String imageUri) {
						return comFunction.getFileName(imageUri);
					}
				})).build());
		AppContext.init(this);
		RongIM.init(this);
		JPushInterface.init(this);
	}
}
