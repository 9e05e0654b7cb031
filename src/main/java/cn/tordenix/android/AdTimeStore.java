/*
 * A process-wide singleton, created lazily under the class lock, that stores the offset exactly as
 * given. formatTime multiplies server seconds by 1000 and formats the result as "yyyy-MM-dd
 * HH:mm:ss" in the device's time zone.
 */
package cn.tordenix.android;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the header's key and how far the device's clock runs ahead of the server's.
 */
public class AdTimeStore {
	private static AdTimeStore instance;

	private String key;
	private long offset = 0;

	public static synchronized AdTimeStore getInstance() {
		if (instance == null) {
			instance = new AdTimeStore();
		}
		return instance;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** Local seconds less server seconds. */
	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

	public String formatTime(long serverSecs) {
		// Making a new formatter on every call means no SimpleDateFormat is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(serverSecs * 1000));
	}
}
