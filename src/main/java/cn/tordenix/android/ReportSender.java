/*
 * Each send starts its own thread and returns at once; an IOException is only logged, so the
 * caller never learns that a report failed.
 */
package cn.tordenix.android;

import java.io.IOException;

/**
 * Sends a report as a GET off the main thread; the answer is not read.
 */
public class ReportSender {

	public void send(final String url) {
		new Thread() {
			public void run() {
				try {
					AdFetcher.download(url);
				} catch (IOException e) {
					AdManager.log.info("report " + url + ": " + e);
				}
			}
		}.start();
	}
}
