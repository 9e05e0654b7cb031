// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.itl;

import android.view.ViewGroup;

public interface HandsgoCoreListener {
    void requestAdSuccess(ViewGroup view, int type);

    void requestAdFail(ViewGroup view);

    void onInterstitialResult(boolean ready);

    void onInterstitialShown();

    void onInterstitialClosed(boolean byUser);
}
