/*
 * Process-wide state: an LRU bitmap cache with per-key tag tracking, the Universal Image Loader
 * setup, and settings for the main, launcher, advertisement, login and re-login screens. onCreate
 * must run before any setter or cache call, since it creates the config objects, the preferences
 * and the cache. The cache pairs mMemoryCache with mTagCache, which maps each key to a
 * comma-joined list of the tags that use it. Add, get and remove are synchronized because
 * AsyncImageLoader calls add from worker threads.
 */
package com.ralbevia.main;

import android.app.Application;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.ralbevia.main.md_class.advpageConfig;
import com.ralbevia.main.md_class.launcherConfig;
import com.ralbevia.main.md_class.mainConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class CUApplication extends Application {
	private int MAXMEMORY;
	/**
	 * Key to comma-separated tags, e.g. "listA,detail". LRU eviction does not touch this map, so
	 * it can keep keys whose bitmaps are gone.
	 */
	private HashMap<String, String> mTagCache;
	private LruCache<String, Bitmap> mMemoryCache;
	private Class<?> main_cls;// 启动页面
	private boolean cuJPush = false; // 是否开启推送功能
	private boolean cuLauncher = false; // 是否启用引导页
	private mainConfig imainConfig;
	private SharePreferences isPreferences;
	private launcherConfig ilauncherConfig;
	private advpageConfig iadvpageConfig;

	private Class<?> advpage_cls; // 广告页面
	private Class<?> launcher_cls; // 引导页面
	private Class<?> login_cls;// 登录页面

	private int cuAppEnterType = 0;

	private String cuAdvUrl;// 广告请求地址
	private List<NameValuePair> advParams, advSaves;// 广告请求参数
	private String cuAdvMapName, advTimeName; // 缓存图片名与播放间隔名

	private String reLoginUrl;
	private List<NameValuePair> reLoginParams, reLoginSaves;// 重新登录参数

	@Override
	public void onCreate() {
		super.onCreate();
		imainConfig = new mainConfig();
		ilauncherConfig = new launcherConfig();
		iadvpageConfig = new advpageConfig();
		isPreferences = new SharePreferences(this);
		// Heap limit in kilobytes: a 256 MB maximum gives 262144.
		MAXMEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
		if (mMemoryCache == null) {
			mTagCache = new HashMap<String, String>();
			// Capacity is one eighth of the heap in KB, and sizeOf also counts in KB, so a 256 MB
			// heap allows 32768 KB of bitmaps. A 100x100 ARGB_8888 bitmap (40000 bytes) counts as
			// 39 after integer division.
			mMemoryCache = new LruCache<String, Bitmap>(MAXMEMORY
					/ 8) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
		}
		// These defaults show cu_empty_photo for empty URIs and failures, with caching on. The
		// disc cache is capped at 50 MB and 100 files.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.cu_empty_photo)
				.showImageOnFail(R.drawable.cu_empty_photo).cacheInMemory(true)
				.cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);

	}

	public void setMainCls(Class<?> cls) {
		this.main_cls = cls;
	}

	public void setMainClsConfig(String[] names,
			Fragment[] fragments, String[] nomMaps, String[] selMaps,
			String nomColor, String selColor, String navColor, int selIndex,
			int msgIndex) {
		imainConfig.setNames(names);
		imainConfig.setFragments(fragments);
		imainConfig.setNomMaps(nomMaps);
		imainConfig.setSelMaps(selMaps);
		imainConfig.setNomColor(nomColor);
		imainConfig.setSelColor(selColor);
		imainConfig.setSelIndex(selIndex);
		imainConfig.setMsgIndex(msgIndex);
		imainConfig.setNavColor(navColor);
	}

	public mainConfig getMainConfig() {
		return imainConfig;
	}

	public Class<?> getMainCls() {
		return main_cls;
	}

	public void setLauncherClsConfig(boolean pagedot,
			String _selMap, String _nomMap, boolean isNext,
			int nbType, String _nextMap, String[] nbTexts,
			String _nbbg, int[] _nbFont, int[] _nbPadding,
			int[] _nbMar, int[] _nbGr,
			String[] pageMaps) {
		ilauncherConfig.setPageDot(pagedot);
		ilauncherConfig.setNomMap(_nomMap);
		ilauncherConfig.setSelMap(_selMap);
		ilauncherConfig.setIsNext(isNext, nbType);
		ilauncherConfig.setNextMap(_nextMap);
		ilauncherConfig.setPageMaps(pageMaps);
		ilauncherConfig.setnbTV(nbTexts,_nbbg, _nbFont, _nbPadding, _nbMar,
				_nbGr);
		// Besides the config object, the two indicator drawable names are written to preferences
		// through updateSp.
		isPreferences.updateSp("Laun_NomMap", _nomMap);
		isPreferences.updateSp("Laun_SelMap", _selMap);
	}

	public launcherConfig getLauncherClsConfig() {
		return ilauncherConfig;
	}

	public String getNomMap() {
		return ilauncherConfig.getNomMap();
	}

	public String getSelMap() {
		return ilauncherConfig.getSelMap();
	}

	public void setJPush(boolean val) {
		this.cuJPush = val;
	}

	public boolean isJPush() {
		return cuJPush;
	}

	public void setAdvpageClsConfig(
			int sbType, int sTime,
			String[] sbTexts, String _sbbg,
			int[] _sbFont, int[] _sbPadding,
			int[] _sbMar, int[] _sbGr) {
		iadvpageConfig.setType(sbType);
		// The time is applied only for type 0. Other types keep whatever time the config already
		// holds.
		if (sbType == 0) {
			iadvpageConfig.setTime(sTime);
		}
		iadvpageConfig.setsbTV(sbTexts,
				_sbbg, _sbFont, _sbPadding,
				_sbMar, _sbGr);
	}

	public void setAdvMap(String advMap) {
		iadvpageConfig.setAdvMap(advMap);
	}

	public advpageConfig getAdvpageConfig() {
		return iadvpageConfig;
	}

	public void set5sAdvPage(String advUrl, List<NameValuePair> advParams,
			List<NameValuePair> advrtParams, String advName,
			String timeName, Class<?> cls) {
		// The lists are stored by reference, not copied. is5sAdvPage turns true once advUrl is
		// non-null.
		this.cuAdvUrl = advUrl;
		this.advParams = advParams;
		this.advSaves = advrtParams;
		this.advTimeName = timeName;
		cuAdvMapName = advName;
		this.advpage_cls = cls;
	}

	public Class<?> getAdvPageCls() {
		return advpage_cls;
	}

	/**
	 * 获取广告页面请求的地址
	 */
	public String getAdvUrl() {
		return cuAdvUrl;
	}

	/**
	 * 获取广告页面请求的参数
	 */
	public List<NameValuePair> getAdvParams() {
		return advParams;
	}

	public List<NameValuePair> getAdvSaves() {
		return advSaves;
	}

	/**
	 * 获取广告图片的缓存名
	 */
	public String getAdvMapName() {
		return cuAdvMapName;
	}

	public String getAdvTimeName() {
		return advTimeName;
	}

	/**
	 * 是否含有广告界面
	 */
	public boolean is5sAdvPage() {
		return cuAdvUrl != null;
	}

	public void setLauncher(boolean val, Class<?> cls) {
		cuLauncher = val;
		launcher_cls = cls;
	}

	public boolean isLauncher() {
		return cuLauncher;
	}

	public Class<?> getLauncherCls() {
		return launcher_cls;
	}

	public void setAppEnterType(int type, Class<?> cls) {
		cuAppEnterType = type;
		login_cls = cls;
	}

	public int getAppEnterType() {
		return cuAppEnterType;
	}

	public Class<?> getLoginCls() {
		return login_cls;
	}

	public void setReLogin(String url, List<NameValuePair> reLoginParams,
			List<NameValuePair> reLoginSaves) {
		// As with the advertisement setup, isReLogin is true only while url is non-null.
		reLoginUrl = url;
		this.reLoginParams = reLoginParams;
		this.reLoginSaves = reLoginSaves;
	}

	public String getReLoginUrl() {
		return reLoginUrl;
	}

	public List<NameValuePair> getReLoginParams() {
		return reLoginParams;
	}

	public List<NameValuePair> getReLoginSaves() {
		return reLoginSaves;
	}

	public boolean isReLogin() {
		return reLoginUrl != null;
	}

	/**
	 * 清除图片的缓存; afterwards images are loaded without the memory cache.
	 */
	public void clearCache() {
		// Once both maps are null, addBitmapToMemoryCache returns at once and
		// getBitmapFromMemCache gives null, so every later load goes to a worker thread. Bitmaps
		// are not recycled here.
		if (mMemoryCache != null) {
			if (mMemoryCache.size() > 0) {
				mMemoryCache.evictAll();
			}
			mTagCache.clear();
			mTagCache = null;
			mMemoryCache = null;
		}
	}

	/**
	 * For a new key, the bitmap is stored with this tag as its only tag, which also replaces any
	 * tag string left after eviction; a null key or bitmap is ignored. An existing key keeps its
	 * bitmap and only gains the tag if it is missing.
	 */
	public synchronized void addBitmapToMemoryCache(String key, String tag,
			Bitmap bitmap) {
		if (mMemoryCache == null) {
			return;
		}
		if (mMemoryCache.get(key) == null) {
			if (key != null && bitmap != null) {
				mMemoryCache.put(key, bitmap);
				mTagCache.put(key, tag);
			}
		} else {
			String ttags = mTagCache.get(key);
			if (!inTags(ttags, tag)) {
				mTagCache.put(key, ttags + "," + tag);
			}
		}
	}

	/**
	 * Matches each comma-separated part exactly: inTags("a,b", "b") is true and inTags("ab", "a")
	 * is false. tags must be non-null.
	 */
	private boolean inTags(String tags, String tag) {
		String strtags[] = tags.split(",");
		for (int i = 0, len = strtags.length; i < len; i++) {
			if (strtags[i].equals(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the list without any occurrence of tag, adding commas only between kept parts:
	 * removeTag("a,b,c", "b") gives "a,c".
	 */
	private String removeTag(String tags, String tag) {
		String strtags[] = tags.split(",");
		String retags = "";
		for (int i = 0, len = strtags.length; i < len; i++) {
			if (!strtags[i].equals(tag)) {
				if (!retags.equals("")) {
					retags += ",";
				}
				retags += strtags[i];
			}
		}
		return retags;
	}

	/**
	 * Returns null for a null key, a cleared cache, a miss, or a recycled bitmap. A recycled
	 * bitmap is also dropped from both maps so it gets reloaded. On a hit, the caller's tag is
	 * added as a user.
	 */
	public synchronized Bitmap getBitmapFromMemCache(String key, String tag) {
		if (key == null || mMemoryCache == null) {
			return null;
		}
		Bitmap bm = mMemoryCache.get(key);
		if (bm == null)
			return null;
		if (bm.isRecycled()) {
			mMemoryCache.remove(key);
			mTagCache.remove(key);
			return null;
		}
		String ttags = mTagCache.get(key);
		if (!inTags(ttags, tag)) {
			mTagCache.put(key, ttags + "," + tag);
		}
		return bm;
	}

	/**
	 * The bitmap is recycled only when tag is the key's sole tag; otherwise just the tag is
	 * dropped. With tags "a,b", removing "a" leaves "b" and keeps the bitmap, and then removing
	 * "b" recycles it and removes the key. Exceptions are swallowed.
	 */
	public synchronized void removeImageCache(String key, String tag) {
		try {
			if (tag != null && key != null && mMemoryCache != null) {
				String ttags = mTagCache.get(key);
				if (ttags != null) {
					if (inTags(ttags, tag)) {
						if ((mTagCache.get(key)).equals(tag)) {
							Bitmap bm = mMemoryCache.remove(key);
							if (bm != null) {
								bm.recycle();
							}
							mTagCache.remove(key);
						} else {
							mTagCache.put(key, removeTag(ttags, tag));
						}
						// A collection is requested after either change, whether a bitmap was
						// recycled or only a tag was removed.
						System.gc();
					}
				}
			}
		} catch (Exception e) {

		}
	}
}
