/*
 * Sends form-encoded POSTs to the push server from AsyncTasks, with registDevice carrying the
 * token and GUID and sendMessageCounter a message id. Both go through post, which logs the
 * response code under SKTM and counts only HTTP 200 as an answer. The registration callback is
 * shared static state: registDevice takes it and clears it, and post runs it on the main thread
 * after a 200, so setRegistDeviceCallback must be called before the registDevice it is meant for.
 */
package com.calvotor.sanpoke;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the push server: registers the device's GCM token with the GUID that the game stored,
 * and counts the openings of a message.
 */
public class PnoteUtil {

	/** The push server's base address. */
	public static String PNOTE_SERVER_URL = "http://localhost:8765";

	public interface RegistDeviceCallback {
		void registDeviceCallback();
	}

	private static RegistDeviceCallback registDeviceCallback = null;

	/** Called once, on the main thread, after the server has answered the next registDevice. */
	public static void setRegistDeviceCallback(RegistDeviceCallback callback) {
		registDeviceCallback = callback;
	}

	public static void registDevice(Context context, String token, String guid) {
		// Taking the callback and clearing the field before posting ties it to this one request,
		// so a later registDevice without a new setter runs none, and a failed request loses it.
		final RegistDeviceCallback callback = registDeviceCallback;
		registDeviceCallback = null;
		post("/registDevice", "token=" + encode(token) + "&guid=" + encode(guid), callback);
	}

	public static void sendMessageCounter(Context context, String mid) {
		post("/messageCounter", "mid=" + encode(mid), null);
	}

	private static String encode(String value) {
		try {
			// A null value is sent as an empty field, so a missing GUID gives "guid=" rather than
			// failing.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static void post(final String path, final String body, final RegistDeviceCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// PNOTE_SERVER_URL is read when the task runs, so a value set before the call,
					// as the tests do, takes effect.
					HttpURLConnection con = (HttpURLConnection) new URL(PNOTE_SERVER_URL + path).openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = con.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int code = con.getResponseCode();
					con.disconnect();
					DebugUtil.Log.d("SKTM", "[SKTM Pnote]" + path + " " + code);
					return code == HttpURLConnection.HTTP_OK;
				} catch (Exception e) {
					DebugUtil.Log.d("SKTM", "[SKTM Pnote]" + path + " failed " + e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean answered) {
				if (answered && callback != null) {
					callback.registDeviceCallback();
				}
			}
		}.execute();
	}
}
