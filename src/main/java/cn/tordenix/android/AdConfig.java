/*
 * Holds, as static fields, the addresses and switches every AdManager shares. An instance bound to
 * a Context builds the query strings for list, status, show and click requests. The queries nest:
 * a list request is the wall query plus the banner size, a status request adds status to that, and
 * a click request is a show request plus the click time and position.
 */
package cn.tordenix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

/**
 * The values that the ad list's header sets, shared by every AdManager, and the queries sent to
 * the ad server.
 */
public class AdConfig {
	public static String countUrl;
	public static String statUrl;
	public static String tcUrl;
	public static boolean adsEnabled = true;
	public static boolean clickInApp = false;
	public static boolean refreshEnabled = false;
	public static int sortMode = 0;
	public static boolean logEnabled = true;
	public static String requestPath;
	public static String wallPath;

	/**
	 * Used only for the package name and the connectivity service.
	 */
	private final Context context;

	public AdConfig(Context context) {
		this.context = context;
	}

	/** The list query: the key, the banner size and what the device tells of itself. */
	public String buildRequest(String code) {
		// For key "k1" the result is "key=k1&pkg=…&model=…&os=…&net=1&size=" followed by
		// TordenixAdView.STR_SIZE.
		return buildWallQuery(code) + "&size=" + TordenixAdView.STR_SIZE;
	}

	public String buildRequest(String code, String status) {
		return buildRequest(code) + "&status=" + status;
	}

	public String buildClickRequest(String code, String tid, String clickSecs, String position, long serverSecs, String timeText) {
		return buildShowRequest(code, tid, serverSecs, timeText) + "&clicktime=" + clickSecs + "&pos=" + Uri.encode(position);
	}

	public String buildShowRequest(String code, String tid, long serverSecs, String timeText) {
		// code, tid and timeText go through Uri.encode, so a timeText with a space goes out with
		// %20. serverSecs is sent as a plain number.
		return "key=" + Uri.encode(code) + "&tid=" + Uri.encode(tid) + "&time=" + serverSecs + "&date=" + Uri.encode(timeText);
	}

	public String buildWallQuery(String code) {
		// The package and model names are encoded. The SDK level and network code are numbers and
		// need no encoding.
		return "key=" + Uri.encode(code) + "&pkg=" + Uri.encode(context.getPackageName()) + "&model=" + Uri.encode(Build.MODEL)
				+ "&os=" + Build.VERSION.SDK_INT + "&net=" + getTypeCode(1);
	}

	/**
	 * kind 1: the network the device is on, as the ad list's '_' lists name it: 1 Wi-Fi, 2 mobile,
	 * 3 any other; 0 without a network or for another kind.
	 */
	public int getTypeCode(int kind) {
		// A missing ConnectivityManager counts as no network, so the result is 0 rather than an
		// exception.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
		if (kind != 1 || net == null) {
			return 0;
		}
		if (net.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Any other network type, such as TYPE_ETHERNET, gives 3.
		return net.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
	}
}
