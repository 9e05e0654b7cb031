/*
 * getInstance is synchronized, so only one instance is made, and that instance reads the primary
 * volume on creation. Callers keep getting that same StorageVolume until refresh() swaps in a new
 * one read from Environment.
 */
package cn.tordenix.android;

import android.os.Environment;

/**
 * The device's storage volumes; refresh() reads the primary one again, as it may have been
 * mounted or removed since.
 */
public class StorageManager {
	private static StorageManager instance;

	private StorageVolume primaryVolume;

	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
			instance.refresh();
		}
		return instance;
	}

	public void refresh() {
		primaryVolume = new StorageVolume(Environment.getExternalStorageDirectory().getPath());
	}

	public StorageVolume getPrimaryVolume() {
		return primaryVolume;
	}
}
