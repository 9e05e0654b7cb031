/*
 * A plain holder with one field per table column, filled by DownloadDao.query.
 */
package cn.tordenix.android;

/**
 * One download as DownloadDao keeps it. status: 1 downloading, 2 cancelled, 4 finished.
 */
public class DownloadRecord {
	public String fileName;
	public String url;
	public String appName;
	public int adId;
	public long status;
	public long fileSize;
	public long downloadedSize;
	public String savePath;
	public int notificationId;
}
