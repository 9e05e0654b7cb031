/*
 * Bridges the mediation layer to a third-party banner. handle() resolves the host activity and
 * config through weak references. When the configured ad type is banner, it builds a 320x50
 * TordenixAdView, adds it to the host container and listens for the load outcome. Listener
 * callbacks and requestTimeOut both end in sendResult, which stops the timer and reports to
 * adsMogoCoreListener once, then drops the listener so any later outcome is ignored.
 */
package ad.soyomaker.handsgo.adp.sdk;

import ad.soyomaker.handsgo.adp.HandsgoAdapter;
import ad.soyomaker.handsgo.controller.adsmogoconfigsource.HandsgoConfigCenter;
import ad.soyomaker.handsgo.itl.HandsgoConfigInterface;
import ad.soyomaker.handsgo.model.obj.Ration;
import ad.soyomaker.handsgo.util.HandsgoScreenCalc;
import ad.soyomaker.handsgo.util.L;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.tordenix.android.TordenixAdView;
import cn.tordenix.android.OnBannerAdListener;

import java.lang.ref.WeakReference;

public class GuoMengAdapter extends
        HandsgoAdapter {
    private HandsgoConfigCenter configCenter;
    private Activity activity;
    TordenixAdView adView;
    double density;
    double px320;
    double px50;


    private HandsgoConfigInterface adsMogoConfigInterface;

    public GuoMengAdapter(HandsgoConfigInterface adsMogoConfigInterface,
                          Ration ration) {
        super(adsMogoConfigInterface, ration);
    }

    @Override
    public void handle() {
        // Each lookup below returns silently on null, so a collected activity or a missing config
        // center means no view, no timer and no result ever reported.
        adsMogoConfigInterface = (HandsgoConfigInterface) adsMogoConfigInterfaceReference.get();
        if (adsMogoConfigInterface == null) {
            return;
        }
        WeakReference activityReference = adsMogoConfigInterface
                .getActivityReference();
        if (activityReference == null) {
            return;
        }
        activity = (Activity) activityReference.get();
        if (activity == null) {
            return;
        }
        configCenter = adsMogoConfigInterface.getHandsgoConfigCenter();
        if (configCenter == null) {
            return;
        }

        density = HandsgoScreenCalc.getDensity(activity);
        // The 320x50 size goes through HandsgoScreenCalc with the activity density; the int casts
        // below drop any fraction.
        px320 = HandsgoScreenCalc.convertToScreenPixels(320, density);
        px50 = HandsgoScreenCalc.convertToScreenPixels(50, density);

        // 2 is the banner ad type
        if (configCenter.getAdType() == 2) {
            // The timer starts before the view exists so a load that never calls back still ends
            // in requestTimeOut.
            startTimer();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) px320, (int) px50);
            adView = new TordenixAdView(activity, getRation().key);
            adView.setLayoutParams(layoutParams);

            // The rule is added after setLayoutParams, but on the same params object that
            // addMogoView also receives, so centring still applies.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            adsMogoConfigInterface.addMogoView(adView, layoutParams);

            adView.setOnBannerAdListener(new OnBannerAdListener() {

                @Override
                public void onNetWorkError() {
                    L.e("AdsMOGO SDK", "guomeng banner onNetWorkError");
                    sendResult(false, adView);
                }

                @Override
                public void onLoadAdOk() {
                    L.d_developer("AdsMOGO SDK", "guomeng banner onLoadAdOk");
                    sendResult(true, adView);
                }

                @Override
                public void onLoadAdError(String error) {
                    L.e("AdsMOGO SDK", "guomeng banner onLoadAdError" + error);
                    sendResult(false, adView);
                }
            });

        }

    }

    @Override
    public Ration click() {
        return getRation();
    }

    @Override
    public void finish() {
        // Clearing the listener first makes any later sendResult call report nothing.
        if (adsMogoCoreListener != null) {
            adsMogoCoreListener = null;
        }
        if (adView != null) {
            adView.CleanView();
        }
        L.d("AdsMOGO SDK", "GuoMeng finish");
    }

    @Override
    public void requestTimeOut() {
        super.requestTimeOut();
        // adView is only set on the banner path, so for other ad types a timeout reports nothing
        // beyond the base handling.
        if (adView != null) {
            sendResult(false, adView);
        }
        Log.e("AdsMOGO SDK", "GuoMeng timeout");
    }

    /**
     * Synchronized so the timeout and the listener callbacks cannot report at once; whichever runs
     * first clears adsMogoCoreListener and the other becomes a no-op. A missing or finishing
     * activity suppresses the report, but the timer is still stopped.
     */
    private synchronized void sendResult(boolean result, ViewGroup adsMogoLayout) {
        shoutdownTimer();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        if (adsMogoCoreListener != null) {
            if (result == false) {
                adsMogoCoreListener.requestAdFail(adsMogoLayout);
            } else {
                adsMogoCoreListener.requestAdSuccess(adsMogoLayout, 75);
            }
            adsMogoCoreListener = null;
        }
    }

}
