/*
 * Robolectric tests that run the SDK's offer-wall and APK download flow against a local AdServer.
 * setUp points AdFetcher and the download-report URL at that server, clears the
 * BoutiqueWebLauncher singleton and serves a real archive. Each test then drives a TordenixAdView
 * tap, the wall activity's WebView callbacks or BoutiqueWebLauncher.launch. It checks what came
 * out: started intents, toasts, notifications, the DownloadDao record and the requests the server
 * logged. The private helpers at the end read those results, and installed() also waits for the
 * asynchronous download to finish.
 */
package cn.tordenix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallDownloadTest {
    private AdServer server;
    private Activity activity;
    /**
     * Contents of target/resources.ap_, served at /app.apk and compared byte for byte with each
     * downloaded file, so a test passes only when the whole archive arrives intact.
     */
    private byte[] apk;
    private String apkUrl;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // These URLs and the launcher singleton are static and outlive a test. They are repointed
        // at this test's server, whose port is new each time because AdServer binds to port 0, and
        // the singleton is cleared so no launcher from an earlier test is reused.
        AdFetcher.baseUrl = server.url(AdServer.LIST_PATH);
        BoutiqueWebLauncher.REPORT_URL = server.url("/down");
        BoutiqueWebLauncher.instance = null;
        activity = Device.activity(true);
        // Read relative to the working directory; if the file is missing, readAllBytes throws and
        // every test fails in setUp.
        apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // A later serve call for the same path replaces these bytes, as the resume test does.
        server.serve("/app.apk", apk);
        apkUrl = server.url("/app.apk");
        dir = new File(Environment.getExternalStorageDirectory(), DownloadTask.downloadDirName);
        // Gives external storage free blocks. Tests that unregister it see no room at all, as the
        // first findSavePath assert shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void touchInBoutiqueTenthOpensWall() throws Exception {
        server.serve("/a.png", Device.png(320, 50));
        // The pipe-separated entry is appended after the list header by AdServer.listBody. It
        // names the 320x50 image served just above and a click target on the same server.
        server.addAd("101|Image ad|1|1|1|" + server.url("/a.png") + "|" + server.url("/shop") + "|10|5|2|300|1_2_3|1_2_3||1|1");
        TordenixAdView view = new TordenixAdView(activity, "KEY");
        activity.setContentView(view);
        assertTrue(Device.runUntil(() -> view.getChildCount() > 0));
        View ad = view.findViewById(view.adManager.ads.get(0).getViewId());
        // The image is 320 wide, so x=300 falls in its right-most tenth (288 to 320) while x=100
        // does not. Only the first tap is expected to start an activity carrying the wall URL in
        // its "Wall" extra.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));
        Intent wall = shadowOf(activity).getNextStartedActivity();
        // The base is the wall field of the list header, where listBody puts url("/wall"); the
        // query is what AdConfig.buildWallQuery makes for the same key.
        assertEquals(server.url("/wall") + "?" + new AdConfig(activity).buildWallQuery("KEY"), wall.getStringExtra("Wall"));
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        // The second tap must still start an activity, since a null intent would throw here; it
        // just has no "Wall" extra.
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("Wall"));
    }

    @Test
    public void wallPageChecksOpensAndGoesBack() throws Exception {
        TordenixAdActivity wall = open(new Intent(activity, TordenixAdActivity.class).putExtra("Wall", server.url("/wall?key=KEY")));
        BoutiqueLayout layout = (BoutiqueLayout) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.url("/wall?key=KEY"), shadowOf(layout.webView).getLastLoadedUrl());
        BoutiqueLayout.JavaScriptCallBack js =
                (BoutiqueLayout.JavaScriptCallBack) shadowOf(layout.webView).getJavascriptInterface("JavaScriptCallBack");
        WebViewClient client = shadowOf(layout.webView).getWebViewClient();
        // The JS bridge answers according to the page last reported as started. On the wall's own
        // URL, installApp reports whether the package is installed: false before
        // installLaunchable, true after.
        client.onPageStarted(layout.webView, server.url("/wall?key=KEY"), null);
        assertFalse(js.installApp("com.example.game"));
        installLaunchable("com.example.game");
        assertTrue(js.installApp("com.example.game"));
        client.onPageStarted(layout.webView, server.url("/other").replace("127.0.0.1", "localhost"), null);
        assertFalse(js.installApp("com.example.game")); // a page followed off the wall's origin
        js.openApp(1, apkUrl, "com.example.game", "Game");
        assertNull(started());
        client.onPageStarted(layout.webView, server.url("/more"), null);

        // On the wall's origin, as these calls expect, type 1 with an installed package starts
        // that package. Type 2 opens the URL in a new TordenixAdActivity, and type 3 with a
        // missing package downloads the URL, toasts the name and asks to install the file.
        js.openApp(1, apkUrl, "com.example.game", "Game");
        assertEquals("com.example.game", started().getComponent().getPackageName());
        js.openApp(2, server.url("/page"), "com.example.none", "Page");
        TordenixAdActivity browser = open(started());
        assertEquals(server.url("/page"), shadowOf(browser.contentView.webView).getLastLoadedUrl());
        js.openApp(3, apkUrl, "com.example.none", "Game");
        assertEquals("Game 开始下载...", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(apk, Files.readAllBytes(installed().toPath()));

        // goBack steps the WebView back while it has history and finishes the activity once it has
        // none. The idle runs whatever goBack posted to the main looper before the checks.
        shadowOf(layout.webView).setCanGoBack(true);
        js.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wall.isFinishing());
        assertTrue(shadowOf(layout.webView).getGoBackInvocations() > 0);
        shadowOf(layout.webView).setCanGoBack(false);
        js.goBack();
        assertTrue(Device.runUntil(wall::isFinishing));
    }

    @Test
    public void wallPageErrorShowsAlertThatClosesWall() throws Exception {
        TordenixAdActivity wall = open(new Intent(activity, TordenixAdActivity.class).putExtra("Wall", server.url("/wall")));
        BoutiqueLayout layout = (BoutiqueLayout) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error must hide the WebView and show an alert
        // whose positive button closes the wall.
        shadowOf(layout.webView).getWebViewClient().onReceivedError(layout.webView, -2, "down", server.url("/wall"));
        assertEquals(View.GONE, layout.webView.getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Device.runUntil(wall::isFinishing));
    }

    @Test
    public void downloadReportsNotifiesAndInstalls() throws Exception {
        // 7 serves as the notification id and as the adid in the reports to /down. The sixth
        // argument, false here, is the one hiddenNotificationTapDropsDownloadAtOnce sets to true.
        BoutiqueWebLauncher.getInstance().launch(activity, 7, apkUrl, true, true, false, "App");
        assertEquals("App 开始下载...", ShadowToast.getTextOfLatestToast());
        assertEquals("0%", notifications().getNotification(7).extras.getString(Notification.EXTRA_TEXT));
        File file = installed();
        assertEquals(new File(dir, "app.apk"), file);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        DownloadRecord record = stored("app.apk");
        // Status 4 marks a finished download; the other tests use 1 for unfinished and 2 for
        // cancelled.
        assertEquals(4, record.status);
        assertEquals(apk.length, record.fileSize);
        assertTrue(Device.runUntil(() -> notifications().getNotification(7) == null));
        // AdServer answers "ok" to /down and logs the full request URI, so the adid and code in
        // the query can be matched in toString(). One finished download is expected to report both
        // code 1 and code 3.
        assertTrue(Device.runUntil(() -> server.requests("/down").size() == 2));
        assertTrue(server.requests("/down").toString().contains("adid=7&code=1"));
        assertTrue(server.requests("/down").toString().contains("adid=7&code=3"));
    }

    @Test
    public void unfinishedDownloadResumesOnLauncherFirstUse() throws Exception {
        int part = apk.length / 2;
        dir.mkdirs();
        Files.write(new File(dir, "app.apk").toPath(), Arrays.copyOf(apk, part));
        record(1, part);
        // only a download that resumes at the offset makes a valid archive from these bytes
        byte[] wrongHead = apk.clone();
        Arrays.fill(wrongHead, 0, part, (byte) 0);
        server.serve("/app.apk", wrongHead);
        // Launching a mere page URL is enough to make the launcher resume the unfinished record.
        // The page gets no record of its own, and the resume sends no reports to /down.
        BoutiqueWebLauncher.getInstance().launch(activity, 0, server.url("/page"), true, true, false, "Page");
        assertNull(stored("page"));
        assertArrayEquals(apk, Files.readAllBytes(installed().toPath()));
        assertTrue(server.requests("/down").isEmpty());
    }

    @Test
    public void finishedRecordRefetchesInvalidArchiveThenInstallsWithoutFetching() throws Exception {
        dir.mkdirs();
        File file = new File(dir, "app.apk");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A finished record whose file holds only 3 bytes rather than the archive, so the first
        // launch must fetch the archive again.
        record(4, 3);
        BoutiqueWebLauncher.getInstance().launch(activity, 0, apkUrl, true, true, false, "App");
        assertEquals(file, installed());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        BoutiqueWebLauncher.getInstance().launch(activity, 0, apkUrl, true, true, false, "App");
        assertEquals(file, installed());
        // The second launch installs the now-valid file without fetching: across both launches
        // only one request reached /app.apk.
        assertEquals(1, server.requests("/app.apk").size());
    }

    @Test
    public void findSavePathNeedsRoomBeyondWhatIsOnDisk() throws Exception {
        DownloadTask task = new DownloadTask();
        String path = dir.getPath() + "/";
        // With no stats registered, 5000 new bytes are refused and 0 are accepted. Once a.apk
        // already holds 5000 bytes the same request fits, because those bytes are already on disk.
        ShadowStatFs.unregisterStats(Environment.getExternalStorageDirectory());
        assertNull(task.findSavePath(activity, "a.apk", 5000));
        assertEquals(path, task.findSavePath(activity, "a.apk", 0));
        Files.write(new File(dir, "a.apk").toPath(), new byte[5000]);
        assertEquals(path, task.findSavePath(activity, "a.apk", 5000));
        // With 257 blocks, a fresh b.apk of 5000 bytes is refused. With 1000 bytes already on disk
        // the remaining 4000 fit, so the room asked for is counted from the bytes still missing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 257, 257, 257);
        assertNull(task.findSavePath(activity, "b.apk", 5000));
        Files.write(new File(dir, "b.apk").toPath(), new byte[1000]);
        assertEquals(path, task.findSavePath(activity, "b.apk", 5000));
    }

    @Test
    public void notificationDialogContinuesOrCancelsDownload() throws Exception {
        // without free space the download stays unfinished, its notification up
        ShadowStatFs.unregisterStats(Environment.getExternalStorageDirectory());
        BoutiqueWebLauncher.getInstance().launch(activity, 9, apkUrl, true, true, false, "App");
        assertTrue(Device.runUntil(() -> stored("app.apk").fileSize > 0));
        // The tap intent carries the notification id as the string "9" in NOTID and opens
        // TordenixAdActivity with a dialog.
        Intent tap = shadowOf(notifications().getNotification(9).contentIntent).getSavedIntent();
        assertEquals("9", tap.getStringExtra("NOTID"));

        TordenixAdActivity dialog = open(tap);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("继续下载", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The positive button only closes the dialog activity; the download and its notification
        // stay.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Device.runUntil(dialog::isFinishing));
        assertNotNull(notifications().getNotification(9));

        dialog = open(tap);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消下载", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The negative button removes the notification, sets the record to 2 and sends a report
        // with code=2, one of two requests to /down.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Device.runUntil(dialog::isFinishing));
        assertNull(notifications().getNotification(9));
        assertEquals(2, stored("app.apk").status);
        assertTrue(Device.runUntil(() -> server.requests("/down").size() == 2));
        assertTrue(server.requests("/down").toString().contains("adid=9&code=2"));
        // Launching again after a cancel turns the same record back to unfinished (1) and brings
        // the notification back.
        BoutiqueWebLauncher.getInstance().launch(activity, 9, apkUrl, true, true, false, "App");
        assertEquals(1, stored("app.apk").status);
        assertNotNull(notifications().getNotification(9));
    }

    @Test
    public void hiddenNotificationTapDropsDownloadAtOnce() throws Exception {
        ShadowStatFs.unregisterStats(Environment.getExternalStorageDirectory());
        // With the sixth argument true, a tap on the notification drops the download at once. The
        // activity is already finishing after setup(), and the record goes to 2.
        BoutiqueWebLauncher.getInstance().launch(activity, 9, apkUrl, true, true, true, "App");
        assertTrue(Device.runUntil(() -> stored("app.apk").fileSize > 0));
        Intent tap = shadowOf(notifications().getNotification(9).contentIntent).getSavedIntent();
        assertTrue(open(tap).isFinishing());
        assertNull(notifications().getNotification(9));
        assertEquals(2, stored("app.apk").status);
    }

    private TordenixAdActivity open(Intent intent) {
        // Fails early when an intent meant for the wall or a notification tap targets another
        // class. setup() then takes the activity through create, start and resume.
        assertEquals(TordenixAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TordenixAdActivity.class, intent).setup().get();
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private File installed() throws InterruptedException {
        Intent[] found = new Intent[1];
        assertTrue(Device.runUntil(() -> {
            // getNextStartedActivity removes what it returns, so this loop drains started intents
            // until an ACTION_VIEW one appears and discards the rest. The one-element array keeps
            // the match across polls of runUntil.
            for (Intent i = started(); i != null && found[0] == null; i = started()) {
                found[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            }
            return found[0] != null;
        }));
        // The install intent must carry the package-archive MIME type; its data path is the
        // downloaded file.
        assertEquals("application/vnd.android.package-archive", found[0].getType());
        return new File(found[0].getData().getPath());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void record(long status, long downloaded) {
        DownloadRecord r = new DownloadRecord();
        r.fileName = "app.apk";
        r.url = apkUrl;
        r.appName = "App";
        r.status = status;
        // fileSize is the full archive length, while downloadedSize says how much of it the file
        // on disk holds. The savePath below keeps the trailing slash that findSavePath returns.
        r.fileSize = apk.length;
        r.downloadedSize = downloaded;
        r.savePath = dir.getPath() + "/";
        try (DownloadDao dao = new DownloadDao(activity)) {
            dao.insert(r);
        }
    }

    private DownloadRecord stored(String fileName) {
        // The DAO is closed after each use. getRecord gives null when no record has that file
        // name, as the resume test expects for the page.
        try (DownloadDao dao = new DownloadDao(activity)) {
            return dao.getRecord(fileName);
        }
    }

    private void installLaunchable(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // Besides the installed package, a MAIN/LAUNCHER activity must resolve for it, so that the
        // package can be started by openApp with type 1.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }
}
