/*
 * Each value is percent-encoded with Uri.encode and appended as key, adid, code and pkg. The app
 * key is read from BoutiqueWebLauncher.appKey at call time, so it must be set before build().
 */
package cn.tordenix.android;

import android.content.Context;
import android.net.Uri;

/**
 * Builds a download report: the app key, the ad id and the code (1 started, 2 cancelled,
 * 3 finished).
 */
public class ReportUrlBuilder {
	private final Context context;

	public ReportUrlBuilder(Context context) {
		this.context = context;
	}

	public String build(String url, String adId, String code) {
		return url + "?key=" + Uri.encode(BoutiqueWebLauncher.appKey) + "&adid=" + Uri.encode(adId)
				+ "&code=" + Uri.encode(code) + "&pkg=" + Uri.encode(context.getPackageName());
	}
}
