/*
 * A SQLite helper over one table keyed by file name, at schema version 1. All reads go through one
 * query method that maps columns by their position in COLUMNS. Writes either insert-or-replace a
 * whole record or update one column by file name. The public reads, insert and the shared update
 * step are synchronized on the helper, so calls from several threads never interleave.
 */
package cn.tordenix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads, one row a file, so that a download resumes where it stopped.
 */
public class DownloadDao extends SQLiteOpenHelper {
	private static final String TABLE = "download";
	/**
	 * The indexes in query follow this order, so a change here must be mirrored there.
	 */
	private static final String[] COLUMNS = { "file_name", "url", "app_name", "ad_id", "status",
			"file_size", "downloaded_size", "save_path", "notification_id" };

	public DownloadDao(Context context) {
		super(context, "tordenix_download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (file_name TEXT PRIMARY KEY, url TEXT, app_name TEXT, ad_id INTEGER, status INTEGER,"
				+ " file_size INTEGER, downloaded_size INTEGER, save_path TEXT, notification_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, losing every stored download.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public synchronized DownloadRecord getRecord(String fileName) {
		// file_name is the primary key, so there is at most one row.
		List<DownloadRecord> records = query("file_name = ?", new String[] { fileName });
		return records.isEmpty() ? null : records.get(0);
	}

	public synchronized List<DownloadRecord> getRecords() {
		// A null where clause returns every row.
		return query(null, null);
	}

	private List<DownloadRecord> query(String where, String[] args) {
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, null);
		while (c.moveToNext()) {
			DownloadRecord r = new DownloadRecord();
			r.fileName = c.getString(0);
			r.url = c.getString(1);
			r.appName = c.getString(2);
			r.adId = c.getInt(3);
			r.status = c.getLong(4);
			r.fileSize = c.getLong(5);
			r.downloadedSize = c.getLong(6);
			r.savePath = c.getString(7);
			r.notificationId = c.getInt(8);
			records.add(r);
		}
		c.close();
		return records;
	}

	public synchronized void insert(DownloadRecord r) {
		ContentValues v = new ContentValues();
		v.put("file_name", r.fileName);
		v.put("url", r.url);
		v.put("app_name", r.appName);
		v.put("ad_id", r.adId);
		v.put("status", r.status);
		v.put("file_size", r.fileSize);
		v.put("downloaded_size", r.downloadedSize);
		v.put("save_path", r.savePath);
		v.put("notification_id", r.notificationId);
		// CONFLICT_REPLACE makes an insert with an existing file name replace the whole row.
		getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateStatus(String fileName, long status) {
		update(fileName, "status", status);
	}

	public void updateNotificationId(String fileName, int notificationId) {
		update(fileName, "notification_id", notificationId);
	}

	public void updateFileSize(String fileName, long fileSize) {
		update(fileName, "file_size", fileSize);
	}

	public void updateSavePath(String fileName, String savePath) {
		update(fileName, "save_path", savePath);
	}

	public void updateDownloaded(String fileName, long downloadedSize) {
		update(fileName, "downloaded_size", downloadedSize);
	}

	private synchronized void update(String fileName, String column, Object value) {
		ContentValues v = new ContentValues();
		// Every value is stored as text. In an INTEGER column, SQLite's type affinity turns
		// numeric text back into an integer, so 2048 becomes "2048" and is stored as 2048.
		v.put(column, String.valueOf(value));
		// An unknown file name matches no row, and nothing is inserted.
		getWritableDatabase().update(TABLE, v, "file_name = ?", new String[] { fileName });
	}
}
