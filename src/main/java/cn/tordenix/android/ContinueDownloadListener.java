/*
 * Leaves the download task untouched; it only closes the dialog and finishes the activity.
 */
package cn.tordenix.android;

import android.content.DialogInterface;

/**
 * The download dialog's 继续下载: the download goes on, the dialog and its activity close.
 */
class ContinueDownloadListener implements DialogInterface.OnClickListener {
	final TordenixAdActivity activity;

	ContinueDownloadListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
