/*
 * Reads the listener from the view each time a message arrives, so a listener set or cleared later
 * takes effect, and messages are dropped while none is set. Message 1 takes its error text from
 * the bundle key "data". Codes other than 1 to 3 are ignored.
 */
package cn.tordenix.android;

import android.os.Handler;
import android.os.Message;

/**
 * Hands AdManager's messages to the banner's listener: 1 an error text, 2 loaded, 3 no network.
 */
class BannerHandler extends Handler {
	final TordenixAdView adView;

	BannerHandler(TordenixAdView adView) {
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		OnBannerAdListener listener = adView.onBannerAdListener;
		if (listener == null) {
			return;
		}
		switch (msg.what) {
			case 1:
				listener.onLoadAdError(msg.getData().getString("data"));
				break;
			case 2:
				listener.onLoadAdOk();
				break;
			case 3:
				listener.onNetWorkError();
				break;
			default:
				break;
		}
	}
}
