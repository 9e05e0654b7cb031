/*
 * Tracks one APK download and drives it through its lifecycle. init parses the URL; startDownload
 * or loadStatus then checks the DownloadDao record and either installs an already finished file or
 * starts a DownloadThread. The thread reads and writes this object's package fields directly:
 * sizes, paths, status, notifyDelayed and retryCount. The record status values used here are 1 for
 * started, 2 for cancelled and 4 for finished. Progress reaches the user through notifications and
 * toasts, and ad downloads also send start, cancel and finish reports.
 */
package cn.tordenix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class DownloadTask {
	static Logger LOG = new Logger(DownloadTask.class.getSimpleName());

	private URL url = null;

	/**
	 * Total size in bytes. A value of 0 means the size has not been fetched yet, so DownloadThread
	 * asks the server for it.
	 */
	public long fileSize = 0;

	/**
	 * Bytes already on disk. It doubles as the resume offset for the HTTP Range request and the
	 * file seek.
	 */
	public long downloadedSize = 0;

	private boolean showNotification;

	private boolean hideNotification;

	/**
	 * While true and hideNotification is set, updateNotification does nothing. ResetFlagTask
	 * clears it after a delay.
	 */
	boolean notifyDelayed;

	private boolean showToast;

	private String appName;

	private int adId = 0;

	Context context;
	// 0 本地已存在, 2 下载中, 3 下载出错, 4 已取消, 5 下载完成
	int status;

	private boolean started = false;
	/**
	 * Counts failed attempts across every thread this task starts. DownloadThread stops retrying
	 * once it reaches 10.
	 */
	int retryCount = 0;

	/**
	 * Shared by every instance, so each task with adId 0 gets a distinct id. For example, the
	 * first gets 4095 and the next 4096.
	 */
	private static int nextId = 4095; // for generating notificationId.

	private int notificationId = 0;
	String downloadUrl;

	String fileName;

	Handler handler;

	ResetFlagTask resetTask;

	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	private ReportUrlBuilder reporter;
	private ReportSender sender;
	/**
	 * Directory that ends with "/", because filePath is built as savePath + fileName.
	 */
	String savePath;

	public static  String downloadDirName="DownloadAdTordenix";

	String filePath;

	public DownloadTask() {

	}

	/**
	 * Resets per-task state for reuse. fileName is the last "/" segment of the URL, so
	 * "a/b/app.apk" gives "app.apk". A null URL or a name not ending in ".apk" sets status 3 and
	 * leaves downloadUrl unset.
	 */
	public void init(Context context, String appName, int adId,
			String downloadUrl, boolean showNotification, boolean showToast,
			boolean hideNotification) {
		this.showNotification = showNotification;
		this.hideNotification = hideNotification;
		this.showToast = showToast;
		this.appName = appName;
		this.adId = adId;
		notificationId = autoGenerateNotificationId(adId);
		this.context = context;
		retryCount = 0;
		sender = new ReportSender();
		reporter = new ReportUrlBuilder(context);
		if (downloadUrl == null) {
			status = 3;
			return;
		}
		String fileNameSplit[] = downloadUrl.split("/");
		if (fileNameSplit.length > 0) {
			this.fileName = fileNameSplit[fileNameSplit.length - 1];
			LOG.info("***Downlaod path:" + downloadUrl);
			if (!fileName.endsWith(".apk")) {
				status = 3;
				return;
			}
			this.downloadUrl = downloadUrl;
		} else {
			status = 3;
		}
	}

	/*
	 * adId 为 0 时自动生成通知ID
	 */	
	private int autoGenerateNotificationId(int id) {
		int resultId=id;
		if(id==0){
			resultId=nextId++;
		}
		return resultId;
	}

	/**
	 * Restores sizes and path from an existing record, then resumes in the background. It does not
	 * resume if this task is already downloading (status 2) or the record is cancelled (2L) or
	 * finished (4L). With no record it does nothing.
	 */
	public void loadStatus(DownloadDao dao) {
		if (fileName == null) {
			return;
		}
		DownloadRecord downRecord = dao.getRecord(fileName);
		if (downRecord != null) {
			LOG.debug("dao status:" + downRecord.status + " m_iStatus:" + status);
			savePath = downRecord.savePath;
			fileSize = downRecord.fileSize;
			downloadedSize = downRecord.downloadedSize;

			if (status == 2) {
				return;
			}
			if (downRecord.status == 4L
					|| downRecord.status == 2L) {
				return;
			}
			startThread();
		}
	}

	/**
	 * Without a record, it inserts a fresh one with status 1L and starts from zero. A finished
	 * record (4L) goes straight to installApk, which restarts the download if the file is gone or
	 * broken.
	 */
	public void startDownload(DownloadDao dao, int notifyId) {
		if (fileName == null) {
			return;
		}
		DownloadRecord downRecord = dao.getRecord(fileName);
		if (downRecord == null) {
			LOG.debug("dao = null");
			fileSize = 0;
			downloadedSize = 0;
			savePath = null;
			downRecord = new DownloadRecord();
			downRecord.fileName = fileName;
			downRecord.status = 1L;
			downRecord.url = downloadUrl;
			downRecord.adId = adId;
			downRecord.fileSize = 0;
			downRecord.downloadedSize = 0;
			downRecord.appName = appName;
			dao.insert(downRecord);
			onStart();
			updateNotification(0);
			startThread();
			return;
		} else {
			LOG.debug("dao status:" + downRecord.status);
			savePath = downRecord.savePath;
			fileSize = downRecord.fileSize;
			downloadedSize = downRecord.downloadedSize;
			if (downRecord.status == 4L) {
				filePath = savePath + fileName;
				installApk();
			} else {
				dao.updateStatus(fileName, 1L);
				// For an ad-less task given an id by the caller, updateNotification(100) first
				// cancels the notification under the old id. The id is then switched so that
				// onStart posts under the new one.
				if (adId == 0 && notifyId != 0) {
					dao.updateNotificationId(fileName, notifyId);
					updateNotification(100);
					this.notificationId = notifyId;
					onStart();
				} else {
					// A task already downloading only gets a toast. This keeps a second thread
					// from writing the same file.
					if (status == 2) {
						showDownloadingToast();
						return;
					} else {
						onStart();
					}
				}
				startThread();
			}
		}
	}

	/**
	 * Status is set to 2 before the thread starts, so calls made meanwhile already see the task as
	 * downloading. Every retry comes through here and creates a new thread.
	 */
	public void startThread() {
		status = 2;
		DownloadThread downThread = new DownloadThread(this);
		downThread.start();
	}

	/**
	 * Returns the reported content length. A FileNotFoundException or MalformedURLException gives
	 * 0, which DownloadThread treats as a reason to retry.
	 */
	final long fetchContentLength(String strUrl) {// 获取内容长度
		long downFileSize = 0;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.connect();
			downFileSize = conn.getContentLength();

		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof FileNotFoundException
					|| e instanceof MalformedURLException) {
				return 0;
			}
		} finally {
			try {
				conn.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
				return 0;
			}
		}
		return downFileSize;
	}

	/**
	 * Only sets the flag and updates the record to 2L. The running thread sees status 4 at its
	 * next chunk, then syncs and closes the file.
	 */
	public void cancel() {
		status = 4;
		BoutiqueWebLauncher.getInstance().updateStatus(fileName,
				2L);
		reportCancelled();
	}

	public void suppressNotifications() {
		scheduleFlagReset();
	}

	/**
	 * The Handler is created once, on the first call, and bound to the calling thread's Looper.
	 * Later calls post further resets without removing earlier ones, so the first one to run
	 * clears the flag.
	 */
	private void scheduleFlagReset() {
		notifyDelayed = true;
		if (handler == null) {
			handler = new Handler();
			resetTask = new ResetFlagTask(this);
		}
		handler.postDelayed(resetTask, AdItem.RESET_DELAY_MS);
	}

	/**
	 * Free bytes are block size times available blocks. For example, 4096 × 262144 = 1 GiB, which
	 * is logged as 1024. A path that does not exist yields 0.
	 */
	private long getAvailableSpace(String path) {
		long size = 0;
		File file = new File(path);
		if (!file.exists()) {
			LOG.info(path + " exists");
			return size;
		} else {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			size = blockSize * availableBlocks;
			LOG.info(path + " [size="+size/(1024*1024)+"]"  );
		}
		return size;
	}

	/**
	 * Demands a 1 MiB margin beyond the file size. A partial file's bytes count as reusable: with
	 * a 10 MiB target, a 4 MiB partial and 8 MiB free, 12 MiB > 11 MiB, so the result is true. An
	 * existing file of exactly the expected nonzero size always fits.
	 */
	private boolean hasRoom(String path, String fileName, long fileSize) {
		String filePath = path + fileName;
		File file = new File(filePath);
		if (file.exists()) {
			long curFileSize = file.length();
			long availableSpace = getAvailableSpace(path);
			if (curFileSize == fileSize && curFileSize != 0) {
				return true;
			}
			if (availableSpace + curFileSize > fileSize + 1024 * 1024)
				return true;
			else
				return false;			
		} else {
			long availableSpace =getAvailableSpace(path);
			if (availableSpace >  1024 * 1024 + fileSize)
				return true;
			else
				return false;
		}
	}
	 
	/**
	 * Returns a directory path ending in "/" or null. With an unknown size (0) it returns the
	 * external storage folder without any space check. Otherwise it tries that folder, then the
	 * StorageManager primary volume, then any environment value containing "sdcard" after its
	 * first character that has room.
	 */
	String findSavePath(Context c, String fileName, long fileSize) {
        String savePath=null;        
        String path =
        		Environment.getExternalStorageDirectory()
                + "/" + DownloadTask.downloadDirName + "/";
		
        if(fileSize == 0){       		
		File file = new File(path);
		if (!file.exists()) 			
			file.mkdir();
		
			return path;
		}
		    File sdFileDir = new File(path);
			if(!sdFileDir.exists())
			sdFileDir.mkdir();
			if(hasRoom(path,fileName,fileSize)){
				savePath=path;
			}
		if(savePath==null){	
			StorageManager	sm=StorageManager.getInstance();
			sm.refresh();
			StorageVolume primarySV=sm.getPrimaryVolume();
			String mountpath=primarySV.getPath();
			path=mountpath+"/"+downloadDirName+"/";
			File sdCardFileDir = new File(path);
			if(!sdCardFileDir.exists())
				sdCardFileDir.mkdir();
				if(hasRoom(path,fileName,fileSize)){
					savePath=path;
					return path;
				}
		}
		if(savePath==null){
			Map<String, String> map = System.getenv();
			for ( Iterator<String> it = map.keySet().iterator(); it.hasNext(); ){
				String key= it.next();
				String value=System.getenv(key);
				if(hasRoom(value,fileName,fileSize)){
					LOG.debug(value+"");
					if(value.indexOf("sdcard")>0){
					path=value+"/"+downloadDirName+"/";
					File sdCardFileDir = new File(path);
					if(!sdCardFileDir.exists())
						sdCardFileDir.mkdir();
					return path;
					}
				}
		}		
		return null;
		}	
		return savePath;
	}	

	/**
	 * A task without a file name never matches, so null names are not compared.
	 */
	public boolean matchesFileName(String name) {
		if (fileName == null) {
			return false;
		}
		return fileName.equals(name);
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public int getNotificationId() {
		return notificationId;
	}

	/**
	 * Gets the download progress as an integer in the range 0...99.
	 */
	public int getProgress() {
		int percentage = 0;
		if (fileSize != 0) {
			LOG.info("m_downSize:" + this.downloadedSize + "  m_downFileSize:"
					+ fileSize);
			// Integer arithmetic truncates toward zero, so 50 of 200 bytes gives (50*100/200) %
			// 100 = 25.
			percentage = (int) ((downloadedSize * 100 / fileSize) % 100);
		}
		return percentage;
	}

	void updateNotification(int progressPercentage) {
		if (!showNotification) {
			return;
		}

		if (hideNotification && notifyDelayed) {
			return;
		}

		// Progress 100 is the signal to remove the notification rather than to show it.
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (progressPercentage == 100) {
			notificationManager.cancel(notificationId);
			return;
		}

		// The intent, the PendingIntent and the ticker are set up only once per task. Using
		// notificationId as the request code keeps one task's PendingIntent from replacing
		// another's.
		if (notification == null) {
			notification = new Notification();

			Intent intent = new Intent(context, TordenixAdActivity.class);

			final Bundle bundle = new Bundle();
			if (hideNotification) {
				bundle.putString("HideNOTID", String.valueOf(notificationId));
			} else {
				bundle.putString("NOTID", String.valueOf(notificationId));
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			pendingIntent = PendingIntent.getActivity(context, notificationId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.icon = android.R.drawable.stat_sys_download;
			notification.when = System.currentTimeMillis();
			// the first time we show the notification
			if (progressPercentage == 0) {
				notification.tickerText = appName + "开始下载";
			} else {
				notification.tickerText = appName + "正在下载";
			}
		}
		// Later calls reuse the first notification's icon, time and ticker and change only the
		// percentage text.
		notification = new Notification.Builder(context).setSmallIcon(notification.icon).setWhen(notification.when)
				.setTicker(notification.tickerText).setContentTitle(appName).setContentText(progressPercentage + "%")
				.setContentIntent(pendingIntent).build();
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Report code "1" marks a start. Cancel sends "2" and finish sends "3". Tasks with adId 0 send
	 * no reports.
	 */
	private void onStart() {
		if (showToast) {
			Toast.makeText(context, appName + " 开始下载...", Toast.LENGTH_SHORT)
					.show();
		}
		if (adId != 0) {
			sender.send(reporter.build(BoutiqueWebLauncher.REPORT_URL, adId
					+ "", "1"));
		}
		updateNotification(0);
	}

	private void showDownloadingToast() {
		if (showToast) {
			Toast.makeText(context, appName + " 正在下载", Toast.LENGTH_SHORT).show();
		}
	}

	private void reportCancelled() {
		if (adId != 0) {
			sender.send(reporter.build(BoutiqueWebLauncher.REPORT_URL, adId
					+ "", "2"));
		}
	}

	public void reportFinished() {
		if (adId != 0) {
			sender.send(reporter.build(BoutiqueWebLauncher.REPORT_URL, adId
					+ "", "3"));
		}
	}

	/**
	 * A missing file or one PackageManager cannot parse causes a fresh download with the record
	 * reset to 1L. Only a parsable archive is handed to the system viewer with the APK MIME type.
	 */
	public void installApk() {
		LOG.debug("installAPK");
		String path = getFilePath();
		final File file = new File(path);
		if (!file.exists()) {
			onStart();
			BoutiqueWebLauncher.getInstance().updateStatus(fileName,
					1L);
			startThread();
		} else {
			if (isArchiveValid(context, path)) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				context.startActivity(intent);
			} else {
				try {
					file.delete();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				BoutiqueWebLauncher.getInstance().updateStatus(fileName,
						1L);
				startThread();
			}
		}
	}

	/**
	 * Valid means getPackageArchiveInfo returned package info. Any exception counts as invalid.
	 */
	public static boolean isArchiveValid(Context c, String archiveFilePath) {
		boolean ret = false;
		try {
			PackageManager pm = c.getPackageManager();
			PackageInfo packageInfo = pm.getPackageArchiveInfo(archiveFilePath,
					PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				ret = true;
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
