/*
 * Passes the AdFetcher result to AdManager: response text goes to onAdResponse for parsing, and a
 * failed request posts what 1 with a text.
 */
package cn.tordenix.android;

class AdRequestListener implements RequestCallback {
    final AdManager outer;

    AdRequestListener(AdManager adManager) {
        this.outer = adManager;
    }

    @Override
    public void onRequestSuccess(String info) {
        AdManager.log.debug("***Recv:" + info);
        this.outer.onAdResponse(info);
    }

    @Override
    public void onRequestError() {
        AdManager.log.info("***Recv Error***");
        this.outer.postMessage(1, "请求广告失败！");
    }
}
