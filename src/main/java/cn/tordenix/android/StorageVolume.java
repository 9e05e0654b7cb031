/*
 * Holds only the path it was given; nothing changes it afterwards.
 */
package cn.tordenix.android;

/**
 * A storage volume of the device, by its mount path.
 */
public class StorageVolume {
	private final String path;

	StorageVolume(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
