// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.controller.adsmogoconfigsource;

public class HandsgoConfigCenter {
    private final int adType;

    public HandsgoConfigCenter(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }
}
