/*
 * scheduleNextAd posts this when the current ad's time ends, and showNextAd then switches the
 * banner to the next displayable ad.
 */
package cn.tordenix.android;

public class NextAdTask implements Runnable {
    final AdManager outer;

    NextAdTask(AdManager adManager) {
        this.outer = adManager;
    }

    @Override
    public void run() {
        AdManager.log.info("***RunnableNextAd***");
        this.outer.showNextAd();
    }
}
