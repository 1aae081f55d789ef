/*
 * Sends one file, with optional text fields before it, as a multipart/form-data POST and reports
 * the outcome through the shared singleton's listener. uploadFile checks the path on the caller's
 * thread, then starts a new thread that runs upload. upload writes each field part, the file part
 * header, the file bytes and the closing boundary, then reads the reply only when the status is
 * 200. Each outcome ends in exactly one done call, and the listener is read once per upload, so
 * changing it later does not affect an upload already started.
 */
package com.calvobex.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads one file with form fields as a multipart/form-data POST on a worker thread and reports
 * to a listener: onUploadDone(UPLOAD_SUCCESS, reply text), or UPLOAD_FILE_NOT_EXISTS /
 * UPLOAD_FAILED with a short reason.
 */
public class UploadUtil {

	public static final int UPLOAD_SUCCESS = 1;
	public static final int UPLOAD_FILE_NOT_EXISTS = 2;
	public static final int UPLOAD_FAILED = 3;

	/**
	 * Separates the parts in the body and is repeated in the Content-Type header, so both must use
	 * this same constant.
	 */
	private static final String BOUNDARY = "----UploadUtilBoundary7d4a6d158c9";
	/**
	 * One shared instance, so the listener set on it is shared by every caller of getInstance.
	 */
	private static final UploadUtil INSTANCE = new UploadUtil();

	private OnUploadProcessListener listener;

	public interface OnUploadProcessListener {
		void onUploadDone(int responseCode, String message);

		void onUploadProcess(int uploadSize);

		void initUpload(int fileSize);
	}

	public static UploadUtil getInstance() {
		return INSTANCE;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener l) {
		listener = l;
	}

	public void uploadFile(final String filePath, final String fileKey, final String requestUrl,
			final Map<String, String> params) {
		// Taken once here and passed down, so the worker thread uses the listener that was current
		// when this upload began.
		final OnUploadProcessListener l = listener;
		final File file = filePath == null ? null : new File(filePath);
		// A null path, a missing path or a directory is reported at once on the caller's thread,
		// and no thread is started.
		if (file == null || !file.isFile()) {
			done(l, UPLOAD_FILE_NOT_EXISTS, "file not found");
			return;
		}
		// Each call starts its own thread, so two uploads can run at once and report to the same
		// listener.
		new Thread() {
			@Override
			public void run() {
				upload(l, file, fileKey, requestUrl, params);
			}
		}.start();
	}

	private void upload(OnUploadProcessListener l, File file, String fileKey, String requestUrl,
			Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// One part per map entry, sent in the map's iteration order; keys and values
					// go in as they are, with no escaping.
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			// The part header must end with the blank line (CRLF CRLF) before the raw file bytes
			// start.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			if (l != null) {
				// Gives the total before any bytes are sent, so progress values from
				// onUploadProcess can be compared with it.
				l.initUpload((int) file.length());
			}
			InputStream in = new FileInputStream(file);
			byte[] b = new byte[4096];
			int n;
			int sent = 0;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
				// Running total of bytes written; for a 10000-byte file the callbacks get 4096,
				// 8192, then 10000.
				sent += n;
				if (l != null) {
					l.onUploadProcess(sent);
				}
			}
			in.close();
			// The leading CRLF ends the file content and must come before the closing boundary,
			// which has a trailing "--".
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			// Sends the request if it has not gone yet and waits for the status line, which can
			// wait up to the 30-second read timeout.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				done(l, UPLOAD_FAILED, "status " + status);
				return;
			}
			InputStream rin = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while ((n = rin.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			rin.close();
			done(l, UPLOAD_SUCCESS, buf.toString("UTF-8"));
		} catch (Exception e) {
			// Covers bad URLs, timeouts and I/O errors; String.valueOf turns a null message into
			// the text "null".
			done(l, UPLOAD_FAILED, String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Every callback path goes through here, so a null listener simply receives nothing.
	 */
	private static void done(OnUploadProcessListener l, int code, String message) {
		if (l != null) {
			l.onUploadDone(code, message);
		}
	}
}
