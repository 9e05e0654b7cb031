/*
 * Success hands over the response text; an error carries no detail.
 */
package cn.tordenix.android;

/**
 * What AdFetcher tells its caller, on the main thread.
 */
public interface RequestCallback {

	public abstract void onRequestSuccess(String info);

	public abstract void onRequestError();
}
