/*
 * Callbacks reporting a banner load's success, load error or network failure.
 */
package cn.tordenix.android;

public interface OnBannerAdListener {
	
	public abstract void onNetWorkError();

	public abstract void onLoadAdOk();

	public abstract void onLoadAdError(String error);

}
