/*
 * onPageFinished only logs the page and sets TordenixAdActivity's static pageLoaded flag.
 * onDownload starts a download with ad id 0, named by the text after the last '/': a link ending
 * "/game.apk" gives "game.apk".
 */
package cn.tordenix.android;

/**
 * What the in-app browser tells its activity: a page has finished loading, or a link is an app to
 * download.
 */
public class BrowserCallback {
	final TordenixAdActivity activity;

	BrowserCallback(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onPageFinished(String url) {
		TordenixAdActivity.logger.debug("page finished:" + url);
		TordenixAdActivity.pageLoaded = true;
	}

	public void onDownload(String url) {
		BoutiqueWebLauncher.getInstance().launch(activity, 0, url, true, true, false, url.substring(url.lastIndexOf('/') + 1));
	}
}
