/*
 * Like the back button's listener, it reads the activity's contentView.webView at click time
 * rather than keeping the view.
 */
package cn.tordenix.android;

import android.view.View;

/**
 * Loads the in-app browser's page again.
 */
class RefreshButtonListener implements View.OnClickListener {
	final TordenixAdActivity activity;

	RefreshButtonListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.contentView.webView.reload();
	}
}
