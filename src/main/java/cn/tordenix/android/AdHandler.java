/*
 * Receives messages on the Handler that AdManager hands to each AdItem. Unless the thread is
 * interrupted, what 2 or 3 makes AdManager re-check its loaded ads through startAds, and every
 * message then goes on to the base Handler.
 */
package cn.tordenix.android;

import android.os.Handler;
import android.os.Message;

class AdHandler extends Handler {
    final AdManager outer;

    AdHandler(AdManager adManager) {
        this.outer = adManager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!Thread.currentThread().isInterrupted()) {
            switch (msg.what) {
                case 2:
                case 3:
                    this.outer.startAds();
                    break;
                default:
                    break;
            }
        }
        super.handleMessage(msg);
    }
}
