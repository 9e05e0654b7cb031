/*
 * Calls notifyHandler(1) on the client's bl when the alert's button is pressed.
 */
package cn.tordenix.android;

import android.content.DialogInterface;

/**
 * The button of the wall's error alert: the wall closes.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
	final BoutiqueWebViewClient client;

	ConfirmClickListener(BoutiqueWebViewClient client) {
		this.client = client;
	}

	public void onClick(DialogInterface dialog, int which) {
		client.bl.notifyHandler(1);
	}
}
