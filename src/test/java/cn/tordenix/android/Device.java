/*
 * The SDK's loads and reports run on background threads that post back to the main looper, which
 * Robolectric runs only when asked. runUntil therefore alternates idling the looper with short
 * real sleeps. activity() sets up the permission and network state the banner and interstitial
 * check before loading.
 */
package cn.tordenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: what the device grants, the main thread's run and a real PNG. */
final class Device {
    static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET",
            "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_NETWORK_STATE"};

    /** A shown activity on a device that grants the four permissions and, when asked, is online. */
    static Activity activity(boolean online) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // Granted here; BannerTest's denied() takes them back afterwards.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what reads as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        return activity;
    }

    /** Runs the main thread's due work until done holds, for ten seconds at most; returns done. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs what a thread posted during the final sleep before the answer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh BufferedImage is all black; png(320, 50) gives a banner-sized image.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
