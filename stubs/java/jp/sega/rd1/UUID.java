// Stand-in for the UUID client: request asks url over HTTP off the main thread and reports the
// answer to the listener on the main thread.
package jp.sega.rd1;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each request starts its own thread; an empty 200 body, any status but 200 or 503, or an
 * exception gives RESULT_ERROR.
 */
public class UUID<T extends OnCreateUUIDListener> {
	public static final int RESULT_OK = 1;
	public static final int RESULT_MAINTENANCE = 2;
	public static final int RESULT_ERROR = 3;

	private final T listener;

	public UUID(T listener, String title, String secretkey, String iv, TelephonyManager telephonyManager, ContentResolver resolver) {
		this.listener = listener;
	}

	public void request(final String url, final int timeout_con, final int timeout_so) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				int code = RESULT_ERROR;
				String uuid = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(timeout_con);
					con.setReadTimeout(timeout_so);
					int status = con.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
						uuid = in.readLine();
						in.close();
						code = uuid != null ? RESULT_OK : RESULT_ERROR;
					} else if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
						code = RESULT_MAINTENANCE;
					}
					con.disconnect();
				} catch (Exception e) {
					code = RESULT_ERROR;
				}
				final int ret_code = code;
				final String result = uuid;
				main.post(new Runnable() {
					public void run() {
						listener.onCreateUUID(ret_code, result);
					}
				});
			}
		}).start();
	}
}
