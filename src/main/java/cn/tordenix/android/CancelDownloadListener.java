/*
 * Removes the task and cancels the notification under the same notificationId, then closes the
 * dialog and finishes the activity.
 */
package cn.tordenix.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The download dialog's 取消下载: the task stops and is dropped with its notification.
 */
class CancelDownloadListener implements DialogInterface.OnClickListener {
	final TordenixAdActivity activity;

	CancelDownloadListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.webLauncher.removeTask(activity.notificationId);
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(activity.notificationId);
		dialog.dismiss();
		activity.finish();
	}
}
