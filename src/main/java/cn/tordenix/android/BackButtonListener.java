/*
 * Turns a click into the activity's onKeyDown with KEYCODE_BACK and a null event, so the
 * activity's own back handling runs.
 */
package cn.tordenix.android;

import android.view.KeyEvent;
import android.view.View;

/**
 * Works as the back key: the page is left, and a click report not yet due is not sent.
 */
class BackButtonListener implements View.OnClickListener {
	final TordenixAdActivity activity;

	BackButtonListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
}
