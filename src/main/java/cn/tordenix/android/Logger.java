/*
 * The flag is read on every call, so switching AdConfig.logEnabled off silences loggers made
 * earlier; log, debug and info write at verbose, debug and info level.
 */
package cn.tordenix.android;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag while AdConfig.logEnabled is set; the ad list's header
 * can turn it off.
 */
public class Logger {
	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void log(String msg) {
		if (AdConfig.logEnabled) {
			Log.v(tag, msg);
		}
	}

	public void debug(String msg) {
		if (AdConfig.logEnabled) {
			Log.d(tag, msg);
		}
	}

	public void info(String msg) {
		if (AdConfig.logEnabled) {
			Log.i(tag, msg);
		}
	}
}
