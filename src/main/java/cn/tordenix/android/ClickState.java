/*
 * A single static flag for the whole process.
 */
package cn.tordenix.android;

/**
 * Whether the last banner click opened in the app's own browser; set by AdManager.handleClick.
 */
public class ClickState {
	public static boolean inApp = false;
}
