/*
 * webView is read from the activity's contentView on each click, so the listener follows whatever
 * view the activity holds then.
 */
package cn.tordenix.android;

import android.view.View;

/**
 * Steps the in-app browser back a page.
 */
class PreviousButtonListener implements View.OnClickListener {
	final TordenixAdActivity activity;

	PreviousButtonListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.contentView.webView.goBack();
	}
}
