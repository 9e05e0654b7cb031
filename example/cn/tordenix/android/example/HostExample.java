/*
 * Drives a banner and an interstitial through the host-side adapters inside a Robolectric
 * activity. The ad list, the image and HTML content, and the report addresses are all served by a
 * local AdServer. Each adapter gets a host that lends it the activity and a layout for its views,
 * and a listener that prints every callback and appends it to one shared log. waitFor runs the
 * main looper until an expected line shows up in that log, which keeps the steps in order: banner
 * request, interstitial load, show, dismiss, close. At the end, every request the server received
 * is printed.
 */
package cn.tordenix.android.example;

import static org.robolectric.Shadows.shadowOf;

import ad.soyomaker.handsgo.adp.HandsgoAdapter;
import ad.soyomaker.handsgo.adp.sdk.GuoMengAdapter;
import ad.soyomaker.handsgo.adp.sdk.GuoMengInterstitialAdapter;
import ad.soyomaker.handsgo.controller.adsmogoconfigsource.HandsgoConfigCenter;
import ad.soyomaker.handsgo.itl.HandsgoConfigInterface;
import ad.soyomaker.handsgo.itl.HandsgoCoreListener;
import ad.soyomaker.handsgo.model.obj.Ration;
import adserver.AdServer;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import cn.tordenix.android.AdFetcher;
import cn.tordenix.android.BoutiqueWebLauncher;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example: plays the app and the mediation SDK that host this SDK, against the stand-in ad
 * server, and prints what the host hears and what the server received. It asserts nothing.
 * Run it with: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Every listener callback lands here through say, and waitFor matches by substring. A wait on
     * "interstitial: " is therefore met by either a ready or a failed result.
     */
    private final StringBuilder heard = new StringBuilder();
    // the mediation SDK holds its host only weakly, so the host keeps it
    private final List<HandsgoConfigInterface> hosts = new ArrayList<HandsgoConfigInterface>();

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        // A blank 320 by 50 RGB image encoded as PNG gives the image ad real bytes that an image
        // decoder can read.
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.serve("/banner.png", png.toByteArray());
        server.serve("/banner.html", "<html><body>An HTML ad</body></html>".getBytes(StandardCharsets.UTF_8));
        // The two ads differ in the content they point at, the PNG or the HTML page, and each has
        // its own target path on the server.
        server.addAd("101|Image ad|1|1|1|" + server.url("/banner.png") + "|" + server.url("/shop") + "|10|5|2|300|1_2_3|1_2_3||1|1");
        server.addAd("102|HTML ad|1|2|1|" + server.url("/banner.html") + "|" + server.url("/news") + "|10|5|2|200|1_2_3|1_2_3||1|0");
        // Both static addresses must be set before any adapter runs, because AdFetcher and
        // BoutiqueWebLauncher read them at the moment they send.
        AdFetcher.baseUrl = server.url(AdServer.LIST_PATH);
        BoutiqueWebLauncher.REPORT_URL = server.url("/download-report");

        // what the device would give: the four permissions and a connected network
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.INTERNET", "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes AdConfig.getTypeCode(1) return 1, so the list query
        // carries net=1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);

        // The int given to host becomes the adType of every HandsgoConfigCenter that host hands
        // out: 2 here and 128 for the interstitial.
        HandsgoAdapter banner = new GuoMengAdapter(host(activity, layout, 2), new Ration("demo-app-key"));
        banner.adsMogoCoreListener = listener("banner");
        banner.handle();
        // The "request" prefix matches both requestAdSuccess and requestAdFail, so the run goes on
        // whichever result comes.
        waitFor("banner: request");

        HandsgoAdapter interstitial = new GuoMengInterstitialAdapter(host(activity, layout, 128), new Ration("demo-app-key"));
        interstitial.adsMogoCoreListener = listener("interstitial");
        interstitial.handle();
        waitFor("interstitial: ");
        // showInterstitialAd is called only after a ready or failed result has been heard, or
        // after waitFor gives up.
        interstitial.showInterstitialAd();
        waitFor("interstitial: shown");
        // Dismissing the newest dialog plays the user closing the interstitial, and the close
        // callback is awaited next.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor("interstitial: closed");

        // Gives requests made late in the run half a second to reach the server before its log is
        // read.
        Thread.sleep(500);
        for (String request : server.requests()) {
            System.out.println("server: " + request);
        }
        server.close();
    }

    /**
     * The host is added to hosts before it is returned, so it lives as long as this test object.
     * Each getActivityReference call builds a new WeakReference to the same activity.
     */
    private HandsgoConfigInterface host(final Activity activity, final RelativeLayout layout, final int adType) {
        HandsgoConfigInterface host = new HandsgoConfigInterface() {
            public WeakReference getActivityReference() {
                return new WeakReference<Activity>(activity);
            }

            public HandsgoConfigCenter getHandsgoConfigCenter() {
                return new HandsgoConfigCenter(adType);
            }

            public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) {
                layout.addView(view, params);
            }
        };
        hosts.add(host);
        return host;
    }

    /**
     * The name prefixes every line so a wait can tell the banner from the interstitial.
     * onInterstitialClosed prints the same line whatever byUser is.
     */
    private HandsgoCoreListener listener(final String name) {
        return new HandsgoCoreListener() {
            public void requestAdSuccess(ViewGroup view, int type) {
                say(name + ": requestAdSuccess");
            }

            public void requestAdFail(ViewGroup view) {
                say(name + ": requestAdFail");
            }

            public void onInterstitialResult(boolean ready) {
                say(name + (ready ? ": ready" : ": failed"));
            }

            public void onInterstitialShown() {
                say(name + ": shown");
            }

            public void onInterstitialClosed(boolean byUser) {
                say(name + ": closed");
            }
        };
    }

    /**
     * Printing and logging in one place keeps what is shown and what waitFor searches the same.
     */
    private void say(String line) {
        System.out.println(line);
        heard.append(line).append('\n');
    }

    // runs the main thread until the host has heard the text, for ten seconds at most
    private void waitFor(String text) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each. If the text never appears, the method
        // returns quietly after about ten seconds and the run carries on without failing.
        for (int i = 0; i < 500 && heard.indexOf(text) < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
