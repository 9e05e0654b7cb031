/*
 * Bridges the mediation layer to a third-party interstitial in two steps. handle() starts the
 * full-screen timer and begins loading a TordenixInScreenAd when the configured ad type is
 * interstitial. showInterstitialAd() later displays the ad if loading finished. Load success is
 * reported as a ready request result; load errors, network errors and requestTimeOut are reported
 * as failures, and the ad's close as a closed event. showInterstitialAd reads the config interface
 * field that handle() stores, so handle must run first.
 */
package ad.soyomaker.handsgo.adp.sdk;

import ad.soyomaker.handsgo.adp.HandsgoAdapter;
import ad.soyomaker.handsgo.controller.adsmogoconfigsource.HandsgoConfigCenter;
import ad.soyomaker.handsgo.itl.HandsgoConfigInterface;
import ad.soyomaker.handsgo.model.obj.Ration;
import ad.soyomaker.handsgo.util.L;

import android.app.Activity;
import android.util.Log;

import cn.tordenix.android.TordenixInScreenAd;
import cn.tordenix.android.OnInScreenAdListener;

import java.lang.ref.WeakReference;

public class GuoMengInterstitialAdapter extends
        HandsgoAdapter {
    private HandsgoConfigCenter configCenter;
    TordenixInScreenAd inScreenAd;


    private HandsgoConfigInterface adsMogoConfigInterface;

    public GuoMengInterstitialAdapter(HandsgoConfigInterface adsMogoConfigInterface,
                                      Ration ration) {
        super(adsMogoConfigInterface, ration);
    }

    @Override
    public void handle() {
        adsMogoConfigInterface = (HandsgoConfigInterface) adsMogoConfigInterfaceReference.get();
        if (adsMogoConfigInterface == null) {
            return;
        }
        WeakReference activityReference = adsMogoConfigInterface
                .getActivityReference();
        if (activityReference == null) {
            return;
        }
        Activity activity = (Activity) activityReference.get();
        if (activity == null) {
            return;
        }
        configCenter = adsMogoConfigInterface.getHandsgoConfigCenter();
        if (configCenter == null) {
            return;
        }
        // 128 is the interstitial ad type
        if (configCenter.getAdType() == 128) {

            startFullTimer();


            inScreenAd = new TordenixInScreenAd(activity, getRation().key, true);
            // false asks for a normal, non-forced load; the call is ignored if this ad is already
            // loading, loaded or showing.
            inScreenAd.LoadInScreenAd(false);

            inScreenAd.setOnInScreenAdListener(new OnInScreenAdListener() {
                @Override
                public void onNetWorkError() {
                    L.e("AdsMOGO SDK", "guomeng Interstitial onNetWorkError");
                    sendInterstitialRequestResult(false);
                }

                @Override
                public void onLoadAdOk() {
                    L.e("AdsMOGO SDK", "guomeng Interstitial onLoadAdOk");
                    sendReady();
                }

                @Override
                public void onLoadAdError(String error) {
                    L.e("AdsMOGO SDK", "guomeng Interstitial onLoadAdError:" + error);
                    sendInterstitialRequestResult(false);
                }

                @Override
                public void onClose() {
                    L.e("AdsMOGO SDK", "guomeng Interstitial onClose");
                    sendInterstitialCloseed(false);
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
        // Only the listener is cleared; a loaded or showing in-screen ad is not dismissed here.
        if (adsMogoCoreListener != null) {
            adsMogoCoreListener = null;
        }
        L.d("AdsMOGO SDK", "GuoMeng finish");
    }

    @Override
    public void requestTimeOut() {
        super.requestTimeOut();
        // Unlike the banner adapter, a timeout always reports a failed request, whether or not an
        // ad object exists.
        sendInterstitialRequestResult(false);
        Log.e("AdsMOGO SDK", "GuoMeng timeout");
    }

    private void sendReady() {

        sendInterstitialRequestResult(true);
    }

    @Override
    public void showInterstitialAd() {
        // Re-reads the activity because it may have been collected or be finishing between loading
        // and showing; each of these cases returns without reporting.
        WeakReference activityReference = adsMogoConfigInterface
                .getActivityReference();

        if (activityReference == null) {
            return;
        }
        Activity activity = (Activity) activityReference.get();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        super.showInterstitialAd();

        L.d_developer("AdsMOGO SDK", "GuoMeng FullScreenAd success");
        // IsInScreenAdLoad is true only in LOADOK status, and ShowInScreenAd moves it to SHOW, so
        // a second call for the same ad reports a failed request instead of showing again.
        if (inScreenAd.IsInScreenAdLoad()) {
            inScreenAd.ShowInScreenAd();

            sendInterstitialShowSucceed();

        } else {
            sendInterstitialRequestResult(false);

        }
    }

}
