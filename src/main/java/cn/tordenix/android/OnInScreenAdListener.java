/*
 * Callbacks for an interstitial's load success, load error, network failure and close.
 */
package cn.tordenix.android;

public interface OnInScreenAdListener {


	public abstract void onNetWorkError();

	public abstract void onLoadAdOk();

	public abstract void onLoadAdError(String error);
	
	public abstract void onClose();
}
