/*
 * Moves the activity's browser WebView one page forward in its history.
 */
package cn.tordenix.android;

import android.view.View;

/**
 * Steps the in-app browser forward a page.
 */
class ForwardButtonListener implements View.OnClickListener {
	final TordenixAdActivity activity;

	ForwardButtonListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.contentView.webView.goForward();
	}
}
