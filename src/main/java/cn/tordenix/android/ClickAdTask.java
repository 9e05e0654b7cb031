/*
 * handleClick posts this 2000 ms after a click. It hides the boutique view and clears clickHandled
 * so the next click counts.
 */
package cn.tordenix.android;

public class ClickAdTask implements Runnable {
    final AdManager outer;

    ClickAdTask(AdManager adManager) {
        this.outer = adManager;
    }

    @Override
    public void run() {
        AdManager.log.info("***RunnableClickAd***");
        this.outer.hideBoutique();
    }
}
