/*
 * Each message code sets one status on the ad before calling one listener method, so a listener
 * reading ad.status inside its callback already sees the new value. Messages run on the looper of
 * the thread that built the handler.
 */
package cn.tordenix.android;

import android.os.Handler;
import android.os.Message;

/**
 * Sets the interstitial's status from its loader's messages (TordenixAdView.INSCREENLISTEN_*) and
 * tells its listener.
 */
class InScreenHandler extends Handler {
	final TordenixInScreenAd ad;

	InScreenHandler(TordenixInScreenAd ad) {
		this.ad = ad;
	}

	@Override
	public void handleMessage(Message msg) {
		// Read once per message; with no listener the status still changes and nobody is told.
		OnInScreenAdListener listener = ad.onInScreenAdListener;
		switch (msg.what) {
			case TordenixAdView.INSCREENLISTEN_ERROR:
				ad.status = TordenixInScreenAd.INSCREEN_STATUS_LOADERROR;
				if (listener != null) {
					// The error text rides in the message's bundle under "data"; getString gives
					// null when it is absent.
					listener.onLoadAdError(msg.getData().getString("data"));
				}
				break;
			case TordenixAdView.INSCREENLISTEN_OK:
				ad.status = TordenixInScreenAd.INSCREEN_STATUS_LOADOK;
				if (listener != null) {
					listener.onLoadAdOk();
				}
				break;
			case TordenixAdView.INSCREENLISTEN_NONET:
				ad.status = TordenixInScreenAd.INSCREEN_STATUS_NONET;
				if (listener != null) {
					listener.onNetWorkError();
				}
				break;
			case TordenixAdView.INSCREENLISTEN_CLOSE:
				ad.status = TordenixInScreenAd.INSCREEN_STATUS_CLOSE;
				if (listener != null) {
					listener.onClose();
				}
				break;
			default:
				break;
		}
	}
}
