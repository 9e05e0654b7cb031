/*
 * run() gives up if the page hasn't loaded, back was pressed or a report already went out.
 * Otherwise it builds the click request with the server's time and sends it through AdRequester,
 * then sets postClicked so later runs return early.
 */
package cn.tordenix.android;

/**
 * Posted by TordenixAdActivity for PostTime seconds after an in-app click: the click is reported
 * once the page has loaded, unless back was pressed first.
 */
public class PostClickTask implements Runnable {
	final TordenixAdActivity activity;
	final String code;
	final String tid;
	final String position;
	final String clickTime;

	PostClickTask(TordenixAdActivity activity, int type, String code, String tid, String position, String clickTime) {
		this.activity = activity;
		this.code = code;
		this.tid = tid;
		this.position = position;
		this.clickTime = clickTime;
	}

	public void run() {
		if (!TordenixAdActivity.pageLoaded || TordenixAdActivity.backPressed || TordenixAdActivity.postClicked) {
			return;
		}
		AdTimeStore store = AdTimeStore.getInstance();
		// Server seconds are local seconds minus the stored offset: local 1000 with offset 60
		// gives 940, which is also formatted for the request.
		long serverSecs = (System.currentTimeMillis() / 1000) - store.getOffset();
		new AdRequester().report(new AdConfig(activity).buildClickRequest(code, tid, clickTime, position, serverSecs, store.formatTime(serverSecs)));
		TordenixAdActivity.postClicked = true;
	}
}
