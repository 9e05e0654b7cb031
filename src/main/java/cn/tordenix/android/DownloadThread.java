/*
 * Performs one download attempt for a DownloadTask on its own thread. It fetches the size if
 * unknown and picks a save directory, recording both. It then resumes from the current file length
 * with an HTTP Range request and appends through a RandomAccessFileWriter. Completion and retries
 * are handled in the finally block once streams are closed. A failed attempt sleeps 3 s and starts
 * a new thread, up to 10 failures. Cancellation works through the task's status field, which this
 * thread polls.
 */
package cn.tordenix.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadThread extends Thread {
	final DownloadTask task;

	public DownloadThread(DownloadTask task) {
		this.task = task;
	}

	public void run() {
		boolean needRetry = false;
		final BoutiqueWebLauncher webLauncher = BoutiqueWebLauncher
				.getInstance();
		HttpURLConnection conn = null;
		RandomAccessFileWriter fileWriter = null;
		InputStream input = null;
		try {
			DownloadTask.LOG.debug("Run:");
			// The size is fetched only once per task. A failed fetch (0) ends this attempt through
			// the retry path.
			if (task.fileSize == 0) {
				task.fileSize = task
						.fetchContentLength(task.downloadUrl);
				if (task.fileSize != 0) {
					webLauncher.updateFileSize(task.fileName, task.fileSize);
				} else {
					DownloadTask.LOG.debug("m_downFileSize:" + task.fileSize);
					needRetry = true;
					return;
				}
			}
			if (task.savePath == null) {
				task.savePath = task.findSavePath(task.context,task.fileName,task.fileSize);
				DownloadTask.LOG.info("m_strSDPath:" + task.savePath);
				if (task.savePath == null) {
					task.status = 3;
					DownloadTask.LOG
							.debug("m_strSDPath = null:本地内存空间不足");
					return;
				} else {
					webLauncher.updateSavePath(task.fileName, task.savePath);
				}
			}
			// If the directory had to be recreated, earlier progress is gone and the download
			// restarts at 0.
			File saveDir = new File(task.savePath);
			if (!saveDir.exists()) {
				saveDir.mkdir();
				task.downloadedSize = 0;
			}
			DownloadTask.LOG.debug("m_downFileSize:" + task.fileSize);
			task.filePath = task.savePath + task.fileName;
			File file = new File(task.filePath);
			// The actual file length, not the stored count, decides where to resume.
			if (file.exists()) {
				task.downloadedSize = file.length();
			} else {
				task.downloadedSize = 0;
			}
			DownloadTask.LOG.debug("m_downSize1:" + task.downloadedSize);
			// A file already at full size is marked finished (4L) and installed without any
			// network access.
			if (task.fileSize == task.downloadedSize) {
				task.status = 0;
				task.updateNotification(100);
				webLauncher.updateStatus(task.fileName,
						4L);
				task.installApk();
				return;
			} else 
			 {
				URL url = new URL(task.downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// The header asks the server for the rest of the file, for example "bytes=3000-"
				// after 3000 bytes. The writer seeks to that same offset, and "rwd" writes content
				// synchronously to the device.
				conn.setRequestProperty("RANGE", "bytes="
						+ task.downloadedSize + "-");
				fileWriter = new RandomAccessFileWriter(task.filePath,
						"rwd");
				fileWriter.seek(task.downloadedSize);
				int count = 0;
				input = conn.getInputStream();
				byte buffer[] = new byte[4096];
				String time = "time";
				DownloadTask.LOG.debug("Run:55");

				while ((count = input.read(buffer)) != -1) {
				// Cancellation is checked once per 4 KiB read, after the read returns.
				if (task.status == 4) {
					fileWriter.sync();
					fileWriter.close();
					return;
				    }
					fileWriter.write(buffer, 0, count);
					task.downloadedSize += count;

					webLauncher.updateDownloaded(task.fileName,
							task.downloadedSize);

					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy年MM月dd日   HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					String st = formatter.format(curDate);

					// The text changes at most once per second, which throttles notification
					// updates. The "time" sentinel makes sure the first chunk always updates.
					if (!st.equals(time)) {
						time = st;
						task.updateNotification(task.getProgress());
					}
				}
				fileWriter.sync();
				task.status = 5;
				DownloadTask.LOG.debug("xxxxx:" + task.fileSize);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DownloadTask.LOG.debug("Down Error");
			// These two are not retried and mark the task as failed. Any other exception leads to
			// a retry.
			if (e instanceof FileNotFoundException
					|| e instanceof MalformedURLException) {
				DownloadTask.LOG.debug("Down Error DOWNLOAD_ERROR");
				task.status = 3;
				return;
			}
			needRetry = true;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (fileWriter != null) {
					fileWriter.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
				// Completion runs only after the writer is closed, so the installer sees the full
				// file.
				if (task.status == 5) {
					webLauncher.updateStatus(task.fileName,
							4L);
					task.reportFinished();
					task.installApk();
					task.updateNotification(100);
				}
				if (needRetry) {
					task.retryCount++;
					// Failures 1 to 9 each wait 3 s and start a new thread, while this thread then
					// ends. The 10th failure sets status 3.
					if (task.retryCount < 10) {
						try {
							Thread.sleep(3 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						task.startThread();
					} else {
						task.status = 3;
					}
				}
			DownloadTask.LOG.debug("任务退出:" + task.retryCount);
			} catch (Exception ex) {
				ex.printStackTrace();
				task.status = 3;
			}
		}
	}
}
