// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.adp;

import ad.soyomaker.handsgo.itl.HandsgoConfigInterface;
import ad.soyomaker.handsgo.itl.HandsgoCoreListener;
import ad.soyomaker.handsgo.model.obj.Ration;
import ad.soyomaker.handsgo.util.L;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class HandsgoAdapter {
    private static final String TAG = "HandsgoAdapter";

    public static long TIMEOUT_MS = 30000;
    public static long FULL_TIMEOUT_MS = 60000;

    protected WeakReference adsMogoConfigInterfaceReference;
    public HandsgoCoreListener adsMogoCoreListener;

    private final Ration ration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            requestTimeOut();
        }
    };

    public HandsgoAdapter(HandsgoConfigInterface config, Ration ration) {
        this.adsMogoConfigInterfaceReference = new WeakReference(config);
        this.ration = ration;
    }

    public Ration getRation() {
        return ration;
    }

    public void startTimer() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    public void startFullTimer() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, FULL_TIMEOUT_MS);
    }

    public void shoutdownTimer() {
        handler.removeCallbacks(timeoutTask);
    }

    public void requestTimeOut() {
        L.e(TAG, "request timed out");
    }

    public void showInterstitialAd() {
        L.d(TAG, "showInterstitialAd");
    }

    public void sendInterstitialRequestResult(boolean ok) {
        shoutdownTimer();
        if (adsMogoCoreListener != null) {
            adsMogoCoreListener.onInterstitialResult(ok);
        }
    }

    public void sendInterstitialCloseed(boolean b) {
        if (adsMogoCoreListener != null) {
            adsMogoCoreListener.onInterstitialClosed(b);
        }
    }

    public void sendInterstitialShowSucceed() {
        if (adsMogoCoreListener != null) {
            adsMogoCoreListener.onInterstitialShown();
        }
    }

    public abstract void handle();

    public abstract Ration click();

    public abstract void finish();
}
