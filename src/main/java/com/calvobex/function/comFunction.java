package com.calvobex.function;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calvobex.main.BuildConfig;
import com.calvobex.main.R;
import com.ralbevia.main.Function;

/**
 * App-wide helpers: server URLs, toasts for request results, network check, date texts and
 * saving an image into the gallery.
 */
public class comFunction {

	/**
	 * Endpoints are API_URL followed directly by the name, with no separator added.
	 */
	public static final String API_URL = BuildConfig.API_URL;
	public static final String uplogourl = API_URL + "uplogo";
	public static final String upfacelogourl = API_URL + "upfacelogo";
	public static final String upmygrouplogourl = API_URL + "upmygrouplogo";

	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Shows msg; "601" (no reply from the server) becomes err_not_serverlink. The code is not
	 * shown: a generic "err" of an unmapped server code is shown as it is.
	 */
	public static void toastMsg(String msg, Context ctx, int code) {
		// Only the exact text "601" is replaced; a null msg passes through unchanged.
		if ("601".equals(msg)) {
			msg = ctx.getString(R.string.err_not_serverlink);
		}
		Function.toastMsg(ctx, msg);
	}

	public static boolean isWiFi_3G(Context ctx) {
		return Function.isWiFi_3G(ctx);
	}

	public static String getNowDateTime() {
		// To the minute only, unlike TIME, which includes seconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
	}

	/** time relative to nowTime, both "yyyy-MM-dd HH:mm:ss"; older than a day shows the date. */
	public static String timeShow(String time, String nowTime) {
		SimpleDateFormat f = new SimpleDateFormat(TIME, Locale.US);
		try {
			Date t = f.parse(time);
			// Integer division truncates: 119 seconds gives 1 minute, and 90 minutes gives "1
			// hours ago". A future time gives a negative count and "just now".
			long min = (f.parse(nowTime).getTime() - t.getTime()) / 60000;
			if (min < 1) {
				return "just now";
			}
			if (min < 60) {
				return min + " minutes ago";
			}
			// 1439 minutes is "23 hours ago"; 1440 or more shows the date.
			if (min < 24 * 60) {
				return (min / 60) + " hours ago";
			}
			// The date is the date of time, not of nowTime.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(t);
		} catch (ParseException e) {
			return time;
		}
	}

	/** Whole days from start to end ("yyyy-MM-dd", any time part ignored); 0 if unreadable. */
	public static long getDifDays(String start, String end) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			// Rounding absorbs days of 23 or 25 hours: 23h / 24h = 0.96 rounds to 1. If end comes
			// before start, the result is negative.
			return Math.round((f.parse(end).getTime() - f.parse(start).getTime()) / 86400000.0);
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Copies the image file into the gallery and toasts the outcome. */
	public static boolean saveImageToGallery(Context ctx, String filePath) {
		File f = new File(filePath);
		// The gallery copy keeps the source file's name, so a same-named picture is overwritten.
		File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), f.getName());
		boolean ok = false;
		try {
			// The mkdirs result is not checked; a folder that cannot be made shows up as a failed
			// copy.
			out.getParentFile().mkdirs();
			Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The scan broadcast makes the gallery list the new file.
			ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
			ok = true;
		} catch (Exception e) {
		}
		// Every failure, whatever its cause, gives false and the err_nosdcard_for_save toast.
		Function.toastMsg(ctx, ctx.getString(ok ? R.string.map_save_suss : R.string.err_nosdcard_for_save));
		return ok;
	}

	public static String getFileName(String url) {
		return Function.getFileName(url);
	}
}
