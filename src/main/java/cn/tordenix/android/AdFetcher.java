/*
 * Fetches an address built by setParams on a fresh thread and posts the outcome to a Handler on
 * the main looper, so the callback always runs on the main thread. setParams must come before
 * start, since start reads the address when called. fetchAds pulls the ad list out of the answer
 * text, and download is also used by AdItem to fetch ad content.
 */
package cn.tordenix.android;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the ad list off the main thread and hands the answer back on the main thread.
 */
public class AdFetcher {
	/** The ad server's list address; the host app may point it elsewhere. */
	public static String baseUrl = "http://www.admaker.example/data/ads.php";

	private String requestUrl;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setParams(String base, String params) {
		// Params go in as given; AdConfig's builders have already encoded their values. Base B
		// with params "key=k" gives "B?key=k".
		this.requestUrl = base + "?" + params;
	}

	public void start(final RequestCallback callback) {
		// Copying the field means a later setParams cannot change an address that is already being
		// fetched.
		final String url = this.requestUrl;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					// The body is decoded as UTF-8. Only an IOException leads to onRequestError.
					final String text = new String(download(url), "UTF-8");
					mainHandler.post(new Runnable() {
						public void run() {
							callback.onRequestSuccess(text);
						}
					});
				} catch (IOException e) {
					AdManager.log.info("fetch " + url + ": " + e);
					mainHandler.post(new Runnable() {
						public void run() {
							callback.onRequestError();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * What stands between "{ADMAKER" and the closing "}": the literal "0" when there are no ads,
	 * null when the text is not in that form.
	 */
	public String fetchAds(String text) {
		if (text == null) {
			return null;
		}
		int start = text.indexOf("{ADMAKER");
		// Uses the last '}', so any braces inside the list stay in the result.
		int end = text.lastIndexOf('}');
		// "{ADMAKERabc}" gives start 0 and end 11, so substring(8, 11) is "abc". "{ADMAKER}" gives
		// end 8, which passes, and the result is the empty string. Text with no '}' after the
		// marker returns null.
		if (start < 0 || end < start + 8) {
			return null;
		}
		String ads = text.substring(start + 8, end);
		return ads.equals("0") ? "0" : ads;
	}

	/**
	 * GETs url and returns the body; any answer but 2xx is an IOException.
	 */
	static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The connection must open within 10 s, and each read must return within 20 s.
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(20 * 1000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs even when reading fails, so the connection is always released.
			conn.disconnect();
		}
	}
}
