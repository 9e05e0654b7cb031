package cn.tordenix.android;

/**
 * Runs when the boutique delay ends. showPending stops resumeTimers from posting it again. A mode 1 ad
 * reports only when refreshEnabled is set, and only a sent report clears the remaining time.
 */
public class PutShowTask implements Runnable {
    final AdManager outer;

    PutShowTask(AdManager adManager) {
        this.outer = adManager;
    }

    @Override
    public void run() {
        AdManager.log.info("***RunnablePutShow***");
        int currentIndex = this.outer.currentIndex % this.outer.ads.size();
        if (currentIndex >= this.outer.ads.size()) {
            return;
        }
        AdItem adItem = this.outer.ads.get(currentIndex);
        this.outer.showPending = true;
        if (adItem.mode == 1 && !AdConfig.refreshEnabled) {
            return;
        }
        AdTimeStore store = AdTimeStore.getInstance();
        long serverSecs = (System.currentTimeMillis() / 1000) - store.getOffset();
        String timeText = store.formatTime(serverSecs);
        this.outer.requester.reportShow(this.outer.requestBuilder.buildShowRequest(this.outer.code, adItem.getTid(), serverSecs, timeText));
        this.outer.boutiqueRemainingMs = 0L;
    }
}
