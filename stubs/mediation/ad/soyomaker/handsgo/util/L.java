// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.util;

import android.util.Log;

public class L {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d_developer(String tag, String msg) {
        Log.d(tag, msg);
    }
}
