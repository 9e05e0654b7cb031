/*
 * Singleton that owns the task list and the DownloadDao. The first launch opens the database and
 * rebuilds a task for each stored row before it handles the new request. A new task is swapped for
 * an existing one with the same file name, so each file has a single task, and that task is then
 * started. The update methods write through the dao, which only launch creates, so launch must
 * have run first.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app downloads, one DownloadTask a file, and keeps their state in DownloadDao. On its
 * first use it resumes the downloads that the database holds unfinished.
 */
public class BoutiqueWebLauncher {
	/** The host app's key, sent with every download report. */
	public static String appKey = "";
	/** Where the download reports go; the host app may point it elsewhere. */
	public static String REPORT_URL = "http://www.admaker.example/data/down.php";

	static BoutiqueWebLauncher instance;

	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	private DownloadDao dao;

	public static synchronized BoutiqueWebLauncher getInstance() {
		if (instance == null) {
			instance = new BoutiqueWebLauncher();
		}
		return instance;
	}

	public synchronized void launch(Activity activity, int adId, String url, boolean showNotification, boolean showToast, boolean hideNotification, String appName) {
		Context context = activity.getApplicationContext();
		if (dao == null) {
			dao = new DownloadDao(context);
			// Restored tasks get showNotification true and showToast and hideNotification false.
			for (DownloadRecord r : dao.getRecords()) {
				DownloadTask task = new DownloadTask();
				task.init(context, r.appName, r.adId, r.url, true, false, false);
				tasks.add(task);
				task.loadStatus(dao);
			}
		}
		DownloadTask task = new DownloadTask();
		task.init(context, appName, adId, url, showNotification, showToast, hideNotification);
		// A new task whose status is 3 right after init is dropped, and nothing starts.
		if (task.status == 3) {
			return;
		}
		// If several tasks match, the last one wins. The existing task replaces the new one, so
		// the new request's notification and toast settings are discarded.
		for (DownloadTask t : tasks) {
			if (t.matchesFileName(task.getFileName())) {
				task = t;
			}
		}
		if (!tasks.contains(task)) {
			tasks.add(task);
		}
		task.startDownload(dao, 0);
	}

	/**
	 * Returning right after removal stops the loop before it reads the changed list, which would
	 * otherwise throw ConcurrentModificationException.
	 */
	public synchronized void removeTask(int notifyId) {
		for (DownloadTask t : tasks) {
			if (t.getNotificationId() == notifyId) {
				t.cancel();
				tasks.remove(t);
				return;
			}
		}
	}

	public void updateStatus(String fileName, long status) {
		dao.updateStatus(fileName, status);
	}

	public void updateFileSize(String fileName, long fileSize) {
		dao.updateFileSize(fileName, fileSize);
	}

	public void updateSavePath(String fileName, String savePath) {
		dao.updateSavePath(fileName, savePath);
	}

	public void updateDownloaded(String fileName, long downloadedSize) {
		dao.updateDownloaded(fileName, downloadedSize);
	}
}
