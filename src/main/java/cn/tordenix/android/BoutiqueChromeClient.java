/*
 * Shows the BoutiqueLayout's progressBar for every progress value below 100 and hides it at 100.
 */
package cn.tordenix.android;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Keeps the wall's progress bar up until its page has loaded.
 */
class BoutiqueChromeClient extends WebChromeClient {
	final BoutiqueLayout bl;

	BoutiqueChromeClient(BoutiqueLayout bl) {
		this.bl = bl;
	}

	public void onProgressChanged(WebView view, int newProgress) {
		bl.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
	}
}
