/*
 * Only code 1 does anything, finishing the activity passed in at creation; every other code is
 * ignored.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * The boutique wall's messages: 1 (back on the wall's first page, or its error alert) closes it.
 */
class WallHandler extends Handler {
	final Activity activity;

	WallHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			activity.finish();
		}
	}
}
