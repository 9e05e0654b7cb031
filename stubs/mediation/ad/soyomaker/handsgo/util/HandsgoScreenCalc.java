// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.util;

import android.content.Context;

public class HandsgoScreenCalc {
    public static double getDensity(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }

    public static double convertToScreenPixels(int dip, double density) {
        return dip * density;
    }
}
