/*
 * Loads, shows and closes the interstitial TordenixInScreenAd against the local AdServer, once as
 * an app calls it and once through the mediation interstitial adapter. Both listeners append one
 * word per callback to heard, and hear() waits until the text equals a whole sequence, so an extra
 * or missing callback fails the test. Dialogs come from ShadowDialog and are closed by clicking
 * the view whose text is 关闭.
 */
package cn.tordenix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ad.soyomaker.handsgo.adp.HandsgoAdapter;
import ad.soyomaker.handsgo.adp.sdk.GuoMengInterstitialAdapter;
import ad.soyomaker.handsgo.controller.adsmogoconfigsource.HandsgoConfigCenter;
import ad.soyomaker.handsgo.itl.HandsgoConfigInterface;
import ad.soyomaker.handsgo.itl.HandsgoCoreListener;
import ad.soyomaker.handsgo.model.obj.Ration;
import adserver.AdServer;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InScreenTest {
    private AdServer server;
    private final StringBuilder heard = new StringBuilder();
    private HandsgoConfigInterface config;

    private final OnInScreenAdListener app = new OnInScreenAdListener() {
        public void onNetWorkError() { heard.append("nonet "); }
        public void onLoadAdOk() { heard.append("ok "); }
        public void onLoadAdError(String error) { heard.append(error).append(' '); }
        public void onClose() { heard.append("close "); }
    };

    private final HandsgoCoreListener host = new HandsgoCoreListener() {
        public void requestAdSuccess(ViewGroup view, int type) { heard.append("banner "); }
        public void requestAdFail(ViewGroup view) { heard.append("bannerFail "); }
        public void onInterstitialResult(boolean ready) { heard.append(ready ? "ready " : "failed "); }
        public void onInterstitialShown() { heard.append("shown "); }
        public void onInterstitialClosed(boolean byUser) { heard.append("closed:" + byUser + " "); }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.serve("/a.png", Device.png(320, 50));
        AdFetcher.baseUrl = server.url(AdServer.LIST_PATH);
        BoutiqueWebLauncher.REPORT_URL = server.url("/down");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void addAd(String content) {
        // One image ad whose last field is 1, where the banner tests' ads have 0.
        server.addAd("101|Image ad|1|1|1|" + server.url(content) + "|" + server.url("/shop") + "|10|5|2|300|1_2_3|1_2_3||1|1");
    }

    private TordenixInScreenAd load(Activity activity, String key, boolean fullScreen) {
        TordenixInScreenAd ad = new TordenixInScreenAd(activity, key, fullScreen);
        ad.setOnInScreenAdListener(app);
        // The load runs in the background, and its result reaches app through the listener.
        ad.LoadInScreenAd(false);
        return ad;
    }

    private boolean hear(String text) throws InterruptedException {
        return Device.runUntil(() -> heard.toString().equals(text));
    }

    private static void clickClose(Dialog dialog) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "关闭", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void appLoadsShowsAndClosesAnInterstitial() throws Exception {
        addAd("/a.png");
        TordenixInScreenAd ad = load(Device.activity(true), "app", true);
        assertTrue(hear("ok "));
        assertTrue(ad.IsInScreenAdLoad());
        // The image was fetched once, during the load, before anything shows.
        assertEquals(1, server.requests("/a.png").size());
        ad.ShowInScreenAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Showing opens a dialog and marks the ad running.
        assertTrue(dialog.isShowing() && ad.IsInScreenAdRuning());
        clickClose(dialog);
        // The close button tells the listener, dismisses the dialog and clears running.
        assertTrue(hear("ok close "));
        assertFalse(dialog.isShowing() || ad.IsInScreenAdRuning());

        // A closed ad can load again.
        ad.LoadInScreenAd(false);
        assertTrue(hear("ok close ok "));
        ad.ShowInScreenAd();
        // DisScreenAd closes the shown ad just as the button does.
        ad.DisScreenAd();
        assertTrue(hear("ok close ok close "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || ad.IsInScreenAdRuning());
        // Each load asked for the list once.
        assertEquals(2, server.requests("/ads?key=app").size());
    }

    @Test
    public void loadFailuresReachTheListener() throws Exception {
        TordenixInScreenAd ad = load(Device.activity(true), "app", true);
        assertTrue(hear("无广告匹配 "));
        // With no ads the listener heard 无广告匹配; a missing image now gives 加载广告失败 and leaves the ad
        // unloaded.
        addAd("/missing.png");
        ad.LoadInScreenAd(false);
        assertTrue(hear("无广告匹配 加载广告失败 "));
        assertFalse(ad.IsInScreenAdLoad());
        // Offline the listener hears nonet, and only the two online loads asked for the list.
        load(Device.activity(false), "app", true);
        assertTrue(hear("无广告匹配 加载广告失败 nonet "));
        assertEquals(2, server.requests("/ads").size());
    }

    private HandsgoAdapter adapter() {
        Activity activity = Device.activity(true);
        config = new HandsgoConfigInterface() {
            public WeakReference getActivityReference() { return new WeakReference<>(activity); }
            public HandsgoConfigCenter getHandsgoConfigCenter() { return new HandsgoConfigCenter(128); }
            public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) { }
        };
        HandsgoAdapter adapter = new GuoMengInterstitialAdapter(config, new Ration("app"));
        adapter.adsMogoCoreListener = host;
        // handle() starts the load, and the host hears ready or failed through
        // onInterstitialResult.
        adapter.handle();
        return adapter;
    }

    @Test
    public void mediationHostShowsAndClosesAnInterstitial() throws Exception {
        addAd("/a.png");
        HandsgoAdapter adapter = adapter();
        assertTrue(hear("ready "));
        // shown is heard with no waiting, so it comes while the dialog opens; closing by its
        // button is reported as closed:false.
        adapter.showInterstitialAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ready shown ", heard.toString());
        clickClose(dialog);
        assertTrue(hear("ready shown closed:false "));
    }

    @Test
    public void mediationHostHearsFailureAndTimeout() throws Exception {
        adapter();
        assertTrue(hear("failed "));
        addAd("/a.png");
        adapter();
        // Moving the clock by the whole timeout before the background load can answer brings a
        // second failed; a ready may still follow, so only the start is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HandsgoAdapter.FULL_TIMEOUT_MS));
        assertTrue(heard.toString().startsWith("failed failed "));
    }

    @Test
    public void loadAndShowDoNothingOutOfTurn() throws Exception {
        addAd("/a.png");
        Activity activity = Device.activity(true);
        TordenixInScreenAd windowed = load(activity, "windowed", false);
        TordenixInScreenAd full = load(activity, "full", true);
        // Right after the load call the windowed ad counts as running and the full-screen one does
        // not.
        assertTrue(windowed.IsInScreenAdRuning());
        assertFalse(full.IsInScreenAdRuning());
        // Showing before the load finishes, or loading again meanwhile, opens no dialog.
        full.ShowInScreenAd();
        full.LoadInScreenAd(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(hear("ok ok "));
        // Once loaded, the windowed ad no longer counts as running.
        assertFalse(windowed.IsInScreenAdRuning());
        // Loading an ad that is already loaded keeps it loaded.
        full.LoadInScreenAd(true);
        assertTrue(full.IsInScreenAdLoad());
        full.ShowInScreenAd();
        // Loading while it is shown keeps the dialog up and the ad running.
        full.LoadInScreenAd(true);
        assertTrue(full.IsInScreenAdRuning() && ShadowDialog.getLatestDialog().isShowing());
        // None of the three later loads fetched anything: there is one list request for key full.
        assertEquals(1, server.requests("/ads?key=full").size());
    }
}
