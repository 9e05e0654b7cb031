// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.itl;

import ad.soyomaker.handsgo.controller.adsmogoconfigsource.HandsgoConfigCenter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public interface HandsgoConfigInterface {
    WeakReference getActivityReference();

    HandsgoConfigCenter getHandsgoConfigCenter();

    void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params);
}
