/*
 * Builds a vertical layout in which a WebView, with JavaScript on, fills the space above a row of
 * equal-width buttons, and starts loading the given address at once. Link clicks stay inside this
 * WebView, except links ending in ".apk", which go to the callback as downloads when one is set.
 * Finished pages are reported to the same callback.
 */
package cn.tordenix.android;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The in-app browser: a WebView on the ad's target above a bar of five buttons, ids 1 to 5: back,
 * previous page, forward, refresh, cancel.
 */
public class AdBrowserView extends LinearLayout {
	public WebView webView;
	private BrowserCallback callback;

	public AdBrowserView(Context context, String url) {
		super(context);
		setOrientation(VERTICAL);
		webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// A ".apk" link with no callback set is loaded in the view like any other page.
				if (link.endsWith(".apk") && callback != null) {
					callback.onDownload(link);
				} else {
					view.loadUrl(link);
				}
				// Returning true for every link keeps all navigation in this WebView instead of
				// handing it to another app.
				return true;
			}

			public void onPageFinished(WebView view, String link) {
				if (callback != null) {
					callback.onPageFinished(link);
				}
			}
		});
		// A height of 0 with weight 1 lets the WebView take whatever height the button bar leaves.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(context);
		int[] icons = { android.R.drawable.ic_menu_revert, android.R.drawable.ic_media_previous, android.R.drawable.ic_media_next,
				android.R.drawable.ic_menu_rotate, android.R.drawable.ic_menu_close_clear_cancel };
		for (int i = 0; i < icons.length; i++) {
			ImageButton button = new ImageButton(context);
			// Ids 1 to 5 follow the order of icons, so finding a button by id depends on this
			// array's order.
			button.setId(i + 1);
			button.setImageResource(icons[i]);
			bar.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		webView.loadUrl(url);
	}

	public void setCallback(BrowserCallback callback) {
		this.callback = callback;
	}
}
