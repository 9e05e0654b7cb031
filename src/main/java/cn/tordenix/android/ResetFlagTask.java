/*
 * Clears notifyDelayed when the Handler runs it, re-enabling notification updates.
 */
package cn.tordenix.android;

public class ResetFlagTask implements Runnable {

	final DownloadTask task;

	ResetFlagTask(DownloadTask task) {
		this.task = task;
	}

	public void run() {
	 task.notifyDelayed = false;
	}
}
