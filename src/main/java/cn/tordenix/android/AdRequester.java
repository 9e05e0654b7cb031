/*
 * Sends each report by joining an address from AdConfig's static fields, a "?", and params that
 * are already built, then hands the URL to one ReportSender.
 */
package cn.tordenix.android;

/**
 * Sends the status, click and show reports to the addresses that the ad list's header gave.
 */
public class AdRequester {
	private final ReportSender sender = new ReportSender();

	/** status "1": the ads started; "2": nothing could be shown. */
	public void request(String params) {
		sender.send(AdConfig.requestPath + "?" + params);
	}

	public void report(String params) {
		sender.send(AdConfig.statUrl + "?" + params);
	}

	public void reportShow(String params) {
		sender.send(AdConfig.countUrl + "?" + params);
	}
}
