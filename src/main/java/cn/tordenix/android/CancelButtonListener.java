/*
 * Stops whatever the activity's browser WebView is loading.
 */
package cn.tordenix.android;

import android.view.View;

/**
 * Stops the in-app browser's loading.
 */
class CancelButtonListener implements View.OnClickListener {
	final TordenixAdActivity activity;

	CancelButtonListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.contentView.webView.stopLoading();
	}
}
