/*
 * Runs the banner TordenixAdView against the local AdServer from list to screen: what its listener
 * hears, what the list's header and ad lines set, and how ads rotate and animate. It also covers
 * which show and count reports go out, how focus loss pauses the timers and what CleanView clears,
 * and it drives the banner through the mediation adapter. Listener calls land in heard in order,
 * so tests assert exact sequences. reports() waits for the background reports and then allows 200
 * ms for strays.
 */
package cn.tordenix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ad.soyomaker.handsgo.adp.HandsgoAdapter;
import ad.soyomaker.handsgo.adp.sdk.GuoMengAdapter;
import ad.soyomaker.handsgo.controller.adsmogoconfigsource.HandsgoConfigCenter;
import ad.soyomaker.handsgo.itl.*;
import ad.soyomaker.handsgo.model.obj.Ration;
import adserver.AdServer;
import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.*;
import android.view.animation.*;
import android.widget.*;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private AdServer server;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.serve("/a.png", Device.png(320, 50));
        server.serve("/b.html", "<p>HTML ad</p>".getBytes());
        AdFetcher.baseUrl = server.url(AdServer.LIST_PATH);
        BoutiqueWebLauncher.REPORT_URL = server.url("/down");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String ad(String id, int type, int mode, String content, String times) {
        // times fills four fields: show seconds, boutique seconds, post time and metric, in the
        // order the parse test reads them back.
        return id + "|Ad|1|" + type + "|" + mode + "|" + server.url(content) + "|" + server.url("/shop") + "|" + times + "|1_2_3|1_2_3||1|0";
    }

    private TordenixAdView banner(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        TordenixAdView view = new TordenixAdView(activity, "app-key");
        view.setOnBannerAdListener(new OnBannerAdListener() {
            public void onLoadAdOk() { heard.add("ok"); }
            public void onLoadAdError(String error) { heard.add(error); }
            public void onNetWorkError() { heard.add("offline"); }
        });
        layout.addView(view);
        return view;
    }

    private TordenixAdView heard(String what) throws Exception {
        TordenixAdView view = banner(Device.activity(true));
        assertTrue(Device.runUntil(() -> heard.contains(what)));
        return view;
    }

    /**
     * A shown, online activity whose four permissions are then taken back.
     */
    private static Activity denied() {
        Activity activity = Device.activity(true);
        shadowOf(activity.getApplication()).denyPermissions(Device.PERMISSIONS);
        return activity;
    }

    private static void idleFor(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private List<String> reports(String path, int count) throws Exception {
        Device.runUntil(() -> server.requests(path).size() >= count);
        Thread.sleep(200);
        return server.requests(path);
    }

    @Test
    public void bannerShowsFirstLoadedAdAndReportsStart() throws Exception {
        server.addAd(ad("102", 2, 1, "/b.html", "10|5|2|200"));
        server.addAd(ad("101", 1, 1, "/a.png", "10|5|2|300"));
        // Two ads load but the listener hears ok just once; ad 0's view is an ImageView shown with
        // a picture.
        ImageView image = (ImageView) heard("ok").adManager.ads.get(0).getBackView();
        assertEquals(Arrays.asList("ok"), heard);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // The start is reported to /request with status=1.
        assertTrue(reports("/request", 1).get(0).matches("/request\\?key=app-key&.*&status=1"));
    }

    @Test
    public void guoMengAdapterAddsTheBannerAndTellsTheHost() throws Exception {
        server.addAd(ad("101", 1, 1, "/a.png", "10|5|2|300"));
        List<String> host = new ArrayList<>();
        // The host hears type 75 and a view already on screen.
        adapter(Device.activity(true), host);
        assertTrue(Device.runUntil(() -> !host.isEmpty()));
        assertEquals(Arrays.asList("success 75 true"), host);
        host.clear();
        // Of the offline and the denied activity, one fails at once and the other only when a
        // thirty-second wait runs out, so 29 s shows one fail and 30 s shows two.
        adapter(Device.activity(false), host);
        adapter(denied(), host);
        idleFor(29);
        assertEquals(Arrays.asList("fail"), host);
        idleFor(1);
        assertEquals(Arrays.asList("fail", "fail"), host);
    }

    /**
     * The host interface hands the adapter the activity and a config center and puts the banner's
     * view into the layout. handle() starts the request, and the host listener records each result
     * as a word.
     */
    private void adapter(Activity activity, List<String> host) {
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        HandsgoAdapter adapter = new GuoMengAdapter(new HandsgoConfigInterface() {
            public WeakReference getActivityReference() { return new WeakReference<>(activity); }
            public HandsgoConfigCenter getHandsgoConfigCenter() { return new HandsgoConfigCenter(2); }
            public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) { layout.addView(view, params); }
        }, new Ration("app-key"));
        adapter.adsMogoCoreListener = new HandsgoCoreListener() {
            public void requestAdSuccess(ViewGroup view, int type) { host.add("success " + type + " " + view.isShown()); }
            public void requestAdFail(ViewGroup view) { host.add("fail"); }
            public void onInterstitialResult(boolean ready) {}
            public void onInterstitialShown() {}
            public void onInterstitialClosed(boolean byUser) {}
        };
        adapter.handle();
    }

    @Test
    public void adListIsLoadedThreeAtATimeParsedAndSortedByMetricInSortMode1() throws Exception {
        // With nothing served the listener hears 无广告匹配, but the manager stays and can be fed lists
        // by hand.
        AdManager manager = heard("无广告匹配").adManager;
        for (int i = 0; i < 4; i++) server.addAd(ad("10" + i, 1, 1, "/a.png", "10|5|2|300"));
        manager.onAdResponse(new String(AdFetcher.download(AdFetcher.baseUrl)));
        List<Integer> states = new ArrayList<>();
        for (AdItem item : manager.ads) states.add(item.getState());
        // Of the four ads, three start loading at once (state 1); the fourth waits at 0 and
        // reaches 2 later.
        assertEquals(Arrays.asList(1, 1, 1, 0), states);
        AdItem last = manager.ads.get(3);
        assertTrue(Device.runUntil(() -> last.getState() == 2));
        // The header's server time is 60 s behind the local clock, so the stored offset becomes
        // 60. The four zero flags turn ads, in-app clicks and refresh off and leave sort mode 0.
        String header = "{ADMAKERhttp://c|http://s|http://t|320_50|0|0|0|0|1|http://r|http://w|KEYK0123456789ABCDEF|" + (System.currentTimeMillis() / 1000 - 60);
        // Of six ads only A and F are kept: B has 3 in its third field, C a non-numeric type, D
        // mode 3, and E lacks its eleventh field.
        manager.onAdResponse(header + ",1|A|1|1|1|/x|T1|8|20|3|5|2_3|1||4|1,2|B|3|1|1|/x|T|9|4|2|7,3|C|1|x|1|/x|T|9|4|2|7,4|D|1|1|3|/x|T|9|4|2|7,5|E|1|1|1|/x|T|9|4|2,6|F|2|2|2|/x|T6|x|x|x|9}");
        assertEquals(Arrays.asList("http://c", "http://s", "http://r", "http://w", false, false, false, 0),
                Arrays.asList(AdConfig.countUrl, AdConfig.statUrl, AdConfig.requestPath, AdConfig.wallPath, AdConfig.adsEnabled, AdConfig.clickInApp, AdConfig.refreshEnabled, AdConfig.sortMode));
        assertEquals(60, AdTimeStore.getInstance().getOffset(), 2);
        assertEquals(2, manager.ads.size());
        AdItem a = manager.ads.get(0), f = manager.ads.get(1);
        // A's boutique seconds 20 are cut to its show seconds 8; its last fields give showDowning
        // false, showTitle true and showBoutique 1.
        assertEquals(Arrays.asList("1", "T1", 1, 1, 8, 8, 3, 5, false, true, 1),
                Arrays.asList(a.tid, a.url, a.type, a.mode, a.showSeconds, a.boutiqueSeconds, a.postTime, a.metric, a.showDowning, a.showTitle, a.showBoutique));
        // F's x values give show and boutique seconds 15 and post time 0; with its last fields
        // missing, showDowning and showTitle are true and showBoutique is 0.
        assertEquals(Arrays.asList("6", 2, 2, 15, 15, 0, 9, true, true, 0),
                Arrays.asList(f.tid, f.type, f.mode, f.showSeconds, f.boutiqueSeconds, f.postTime, f.metric, f.showDowning, f.showTitle, f.showBoutique));
        // All five flags 1 turn everything on and sort by metric, highest first: metrics 5, 9 and
        // 7 give the order 2, 3, 1.
        manager.onAdResponse(header.replace("|0|0|0|0|1|", "|1|1|1|1|1|") + ",1|A|1|1|1|/x|T|9|4|2|5,2|B|1|1|1|/x|T|9|4|2|9,3|C|1|1|1|/x|T|9|4|2|7}");
        assertTrue(AdConfig.adsEnabled && AdConfig.clickInApp && AdConfig.refreshEnabled);
        List<String> order = new ArrayList<>();
        for (AdItem item : manager.ads) order.add(item.tid);
        assertEquals(Arrays.asList("2", "3", "1"), order);
    }

    @Test
    public void errorsReachTheListenerAndOnlyTheFailureIsReported() throws Exception {
        // A missing image fails the load, and the start report carries status=2.
        server.addAd(ad("101", 1, 1, "/missing.png", "10|5|2|300"));
        heard("加载广告失败");
        assertTrue(reports("/request", 1).get(0).endsWith("&status=2"));
        // A URL that gives no ad list makes the listener hear 请求数据异常.
        AdFetcher.baseUrl = server.url("/plain");
        heard("请求数据异常");
        int requests = server.requests().size();
        // Offline, no list is fetched and the listener hears offline; with permissions denied, no
        // manager is made at all.
        assertNull(banner(Device.activity(false)).adManager.ads);
        assertTrue(Device.runUntil(() -> heard.contains("offline")));
        assertNull(banner(denied()).adManager);
        // Four lines go to the TordenixSDK log tag, and the offline and denied banners send no
        // request.
        assertEquals(4, ShadowLog.getLogsForTag("TordenixSDK").size());
        assertEquals(requests, reports("/", 0).size());
        assertEquals(Arrays.asList("加载广告失败", "请求数据异常", "offline"), heard);
    }

    @Test
    public void adsRotateAfterShowSecondsAndOnlyAppAdsReportShowsWithoutRefresh() throws Exception {
        // The third flag 0 turns refresh off; the ads show 3 s each with boutique seconds 1.
        server.flags = "1|1|0|1|1";
        server.addAd(ad("101", 1, 1, "/a.png", "3|1|2|300"));
        server.addAd(ad("102", 2, 2, "/b.html", "3|1|2|200"));
        AdManager manager = heard("ok").adManager;
        // Still ad 0 after 2 s, ad 1 after 3 s.
        idleFor(2);
        assertEquals(0, manager.currentIndex);
        idleFor(1);
        assertEquals(1, manager.currentIndex);
        assertEquals(View.VISIBLE, manager.ads.get(1).getBackView().getVisibility());
        idleFor(1);
        // One second later the mode 2 ad 102 sends the only /count report: joined with spaces, a
        // second report would break the trailing \S*, so mode 1 ad 101 sent none with refresh off.
        assertTrue(String.join(" ", reports("/count", 1)).matches("/count\\?key=app-key&tid=102&\\S*"));
        List<String> transitions = new ArrayList<>();
        // Each showNextAd gives the next view an animation. Measured at time 0 on a 10x10 view in
        // a 100x100 parent, its class and start translation tell the five transitions apart.
        for (int i = 0; i < 5; i++) {
            manager.showNextAd();
            Animation animation = manager.ads.get(manager.currentIndex % 2).getBackView().getAnimation();
            Transformation start = new Transformation();
            animation.initialize(10, 10, 100, 100);
            animation.getTransformation(0, start);
            float[] m = new float[9];
            start.getMatrix().getValues(m);
            transitions.add(animation.getClass().getSimpleName() + " " + m[Matrix.MTRANS_X] + "," + m[Matrix.MTRANS_Y]);
        }
        assertEquals(Arrays.asList("TranslateAnimation 0.0,-100.0", "AnimationSet 100.0,0.0", "ScaleAnimation 50.0,50.0",
                "RotateAnimation -10.0,10.0", "TranslateAnimation 100.0,0.0"), transitions);
    }

    @Test
    public void focusLossPausesBothTimersWithTheTimeLeft() throws Exception {
        server.addAd(ad("101", 1, 1, "/a.png", "30|20|2|300"));
        server.addAd(ad("102", 1, 1, "/a.png", "30|20|2|200"));
        TordenixAdView view = heard("ok");
        Thread.sleep(2000); // the time left is taken from the wall clock
        idleFor(2);
        // Show seconds 30 and boutique seconds 20; about 2 s into both timers focus is lost, and
        // 60 s of pause move nothing.
        view.onWindowFocusChanged(false);
        idleFor(60);
        assertEquals(0, view.adManager.currentIndex);
        view.onWindowFocusChanged(true);
        // After focus returns, the count report comes between 15 and 18.5 s, so the 20 s timer
        // kept about 18. Rotation comes between 24.5 and 28.5 s, so the 30 s timer kept about 28.
        idleFor(15);
        assertTrue(reports("/count", 0).isEmpty());
        idleFor(3.5);
        assertEquals(1, reports("/count", 1).size());
        idleFor(6);
        assertEquals(0, view.adManager.currentIndex);
        idleFor(4);
        assertEquals(1, view.adManager.currentIndex);
    }

    @Test
    public void cleanViewClearsAdsViewsAndTimers() throws Exception {
        server.addAd(ad("101", 1, 1, "/a.png", "2|1|2|300"));
        TordenixAdView view = heard("ok");
        // CleanView leaves no children and no ads, and ten seconds, well past show seconds 2 and
        // boutique seconds 1, bring no count report.
        view.CleanView();
        assertEquals(0, view.getChildCount());
        assertTrue(view.adManager.ads.isEmpty());
        idleFor(10);
        assertTrue(reports("/count", 0).isEmpty());
    }
}
