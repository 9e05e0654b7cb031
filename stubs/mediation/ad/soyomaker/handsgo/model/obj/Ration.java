// Stand-in for the ad-mediation SDK that loads the adapters: not the real SDK; only the members the adapters call.
package ad.soyomaker.handsgo.model.obj;

public class Ration {
    public String key;

    public Ration(String key) {
        this.key = key;
    }
}
