/*
 * sync() forces the bytes written so far onto the storage device through the file descriptor,
 * beyond what write() alone promises.
 */
package cn.tordenix.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file a download writes into, from where the last run stopped.
 */
public class RandomAccessFileWriter extends RandomAccessFile {

	public RandomAccessFileWriter(String path, String mode) throws FileNotFoundException {
		super(path, mode);
	}

	public void sync() throws IOException {
		getFD().sync();
	}
}
