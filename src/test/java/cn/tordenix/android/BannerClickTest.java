/*
 * Taps the current ad of a banner in a Robolectric activity and checks what follows: the activity
 * or download it starts, what the in-app browser does, and how many click reports reach the local
 * AdServer's /stat path. Each test lists its ads, shows the banner, taps, and then counts reports
 * exactly. Timed steps run on the main looper's clock, which idleFor() moves. The browser's flags
 * are static on TordenixAdActivity, so tests set and read them directly.
 */
package cn.tordenix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BannerClickTest {
    private AdServer server;
    private Activity activity;
    private TordenixAdView view;

    /**
     * Its AssetManager holds no assets, so the banner misses its asset and a tap opens the device
     * browser instead of TordenixAdActivity.
     */
    public static class NoAssetActivity extends Activity {
        @Override public AssetManager getAssets() { return new AssetManager(); }
    }

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.serve("/a.png", Device.png(320, 50));
        server.serve("/b.html", "<p>HTML ad</p>".getBytes());
        server.serve("/app.apk", new byte[4096]);
        AdFetcher.baseUrl = server.url(AdServer.LIST_PATH);
        BoutiqueWebLauncher.REPORT_URL = server.url("/down");
        // The launcher is a static singleton; clearing it keeps one test's launcher out of the
        // next.
        BoutiqueWebLauncher.instance = null;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String ad(String id, int type, int mode, String content, String target) {
        // 10|5|2|300 are show seconds, boutique seconds, post time and metric, in the order
        // BannerTest's parse test reads them; the fields after them are the same in every ad here.
        return id + "|Ad|1|" + type + "|" + mode + "|" + server.url(content) + "|" + target + "|10|5|2|300|1_2_3|1_2_3||1|0";
    }

    private void show(Activity activity, String... ads) throws Exception {
        for (String ad : ads) server.addAd(ad);
        this.activity = activity;
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        view = new TordenixAdView(activity, "app-key");
        layout.addView(view);
        // The list and the content load off the main thread, so wait for a child and a real width.
        assertTrue(Device.runUntil(() -> view.getChildCount() > 0 && view.getWidth() > 0));
    }

    private AdItem current() {
        return view.adManager.ads.get(view.adManager.currentIndex % view.adManager.ads.size());
    }

    private Intent tap() {
        View target = view.findViewById(current().getViewId());
        if (target instanceof WebView) { // Robolectric never lays a WebView out
            target.setRight(view.getWidth());
            target.setBottom(view.getHeight());
        }
        // An ACTION_UP at (10, 10) is the tap; the result is the activity it started, or null when
        // it started none.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void clicked(int count, String lastTid) throws Exception {
        // Click reports leave on background threads, so wait for count of them, then 200 ms more
        // so a stray extra report still breaks the exact count.
        Device.runUntil(() -> server.requests("/stat").size() >= count);
        Thread.sleep(200);
        List<String> clicks = server.requests("/stat");
        assertEquals(count, clicks.size());
        // With count 0 there is no last report to check.
        assertTrue(count == 0 || clicks.get(count - 1).startsWith("/stat?key=app-key&tid=" + lastTid + "&"));
    }

    private static void idleFor(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private static TordenixAdActivity browse(Intent intent) {
        return Robolectric.buildActivity(TordenixAdActivity.class, intent).setup().get();
    }

    @Test
    public void imageAdTapOpensInAppBrowserThatReportsAfterPostTime() throws Exception {
        show(Device.activity(true), ad("101", 1, 1, "/a.png", server.url("/shop")));
        TordenixAdActivity.backPressed = true; // left by an earlier browser: a new click starts afresh
        Intent intent = tap();
        assertEquals(TordenixAdActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject json = new JSONObject(intent.getStringExtra("WebUrl"));
        // IsPost 1 has the browser report the click later; ClickPI is the tap point.
        assertEquals("1 10.0_10.0", json.getInt("IsPost") + " " + json.getString("ClickPI"));
        TordenixAdActivity browser = browse(intent);
        WebView web = browser.contentView.webView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals(server.url("/shop"), shadow.getLastLoadedUrl());
        // Two history entries give back and forward somewhere to go; the buttons with ids 2 to 4
        // then call goBack, goForward and reload once each.
        shadow.pushEntryToHistory("http://one");
        shadow.pushEntryToHistory("http://two");
        for (int id = 2; id <= 4; id++) browser.findViewById(id).performClick();
        assertEquals("1 1 1", shadow.getGoBackInvocations() + " " + shadow.getGoForwardInvocations() + " " + shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(web, "");
        // Post time is 2 s after the page finished: the report has not gone at 1.5 s and has gone
        // by 2.5 s, giving one /stat for 101.
        idleFor(1.5);
        assertFalse(TordenixAdActivity.postClicked);
        idleFor(1);
        assertTrue(TordenixAdActivity.postClicked);
        clicked(1, "101");
    }

    @Test
    public void withoutTheAssetTapOpensDeviceBrowserAndReportsAtOnce() throws Exception {
        Device.activity(true);
        show(Robolectric.buildActivity(NoAssetActivity.class).setup().visible().get(), ad("101", 1, 1, "/a.png", "127.0.0.1:1/shop"));
        Intent intent = tap();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:1/shop", intent.getAction() + " " + intent.getDataString());
        clicked(1, "101");
        AdItem item = current();
        // Each pair is the item's url and the address opened: a bare word or null gives a default
        // address, and an https URL opens as is.
        for (String[] url : new String[][] {{"shop", "http://www.admaker.example"}, {null, "http://www.admaker.example"},
                {"https://127.0.0.1:1/shop", "https://127.0.0.1:1/shop"}}) {
            item.url = url[0];
            // The overlay is hidden first, since a click while it shows starts nothing.
            view.adManager.hideBoutique();
            view.adManager.handleClick("1_1");
            assertEquals(url[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // With in-app clicks off, a mode 2 click still opens something but is not reported: four
        // reports in all, the tap and the loop's three clicks.
        AdConfig.clickInApp = false;
        item.mode = 2;
        view.adManager.hideBoutique();
        view.adManager.handleClick("1_1");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        clicked(4, "101");
    }

    @Test
    public void htmlAdTapLetsTheItemOpenOrDownloadThenReports() throws Exception {
        show(Device.activity(true), ad("201", 2, 1, "/b.html", server.url("/shop")), ad("202", 2, 2, "/b.html", server.url("/app.apk")));
        Intent intent = tap();
        assertEquals(Intent.ACTION_VIEW + " " + server.url("/shop"), intent.getAction() + " " + intent.getDataString());
        clicked(1, "201");
        // 201's ten show seconds pass, so 202 is now current. Tapping it starts no activity; it
        // reports code 1 to /down, fetches the apk and then reports the click.
        idleFor(10);
        assertNull(tap());
        assertTrue(Device.runUntil(() -> server.requests("/down?key=app-key&adid=202&code=1").size() == 1));
        assertTrue(Device.runUntil(() -> server.requests("/app.apk").size() > 0));
        clicked(2, "202");
    }

    @Test
    public void overlayShowsTwoSecondsAndASecondTapMeanwhileDoesNothing() throws Exception {
        show(Device.activity(true), ad("101", 1, 1, "/a.png", server.url("/shop")));
        BoutiqueView overlay = (BoutiqueView) view.getChildAt(0);
        assertNotNull(tap());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // For 1.9 s after a tap the overlay stays and a second tap starts nothing; by 2.1 s it is
        // gone and taps work again.
        idleFor(1.9);
        assertNull(tap());
        idleFor(0.2);
        assertEquals(View.GONE, overlay.getVisibility());
        assertNotNull(tap());
    }

    @Test
    public void noClickReportForMode2WithoutClickInAppOrUnloadedPageOrBackOrBadJson() throws Exception {
        // The second flag 0 turns in-app clicks off.
        server.flags = "1|0|1|1|1";
        show(Device.activity(true), ad("101", 1, 2, "/a.png", server.url("/shop")));
        Intent intent = tap();
        String json = intent.getStringExtra("WebUrl");
        assertTrue(json.contains("\"IsPost\":0"));
        // A copy with IsPost 1 tests the other conditions; this browser's page never finishes, so
        // three seconds bring no report.
        Intent posted = new Intent(intent).putExtra("WebUrl", json.replace("\"IsPost\":0", "\"IsPost\":1"));
        browse(posted);
        idleFor(3);
        // The page finishes here, but IsPost is 0.
        WebView web = browse(intent).contentView.webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        idleFor(3);
        TordenixAdActivity backed = browse(posted);
        // Id 1 is the back button: it finishes the browser before its report can go.
        backed.findViewById(1).performClick();
        assertTrue(backed.isFinishing());
        idleFor(3);
        clicked(0, null);
        // A WebUrl with only Code and IsPost makes the browser finish at once.
        assertTrue(browse(new Intent().putExtra("WebUrl", "{\"Code\":\"app-key\",\"IsPost\":0}")).isFinishing());
    }
}
