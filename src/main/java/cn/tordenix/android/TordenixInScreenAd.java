/*
 * Holds the load-and-show state of one in-screen ad and hands the work to an InScreenAdLoader that
 * reports through InScreenHandler. status starts at NORMAL. LoadInScreenAd moves it to LOADING,
 * ShowInScreenAd moves it to SHOW only from LOADOK, and DisScreenAd moves it to CLOSE.
 */
package cn.tordenix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class TordenixInScreenAd {

	private static Logger logger = new Logger(TordenixInScreenAd.class.getSimpleName());
	public static final int INSCREEN_STATUS_NORMAL = 1;
	public static final int INSCREEN_STATUS_NONET = 2;
	public static final int INSCREEN_STATUS_LOADING = 3;
	public static final int INSCREEN_STATUS_LOADOK = 4;
	public static final int INSCREEN_STATUS_SHOW = 5;
	public static final int INSCREEN_STATUS_LOADERROR = 6;
	public static final int INSCREEN_STATUS_CLOSE = 7;
	private static int intentFlags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
	private static int noUserActionFlag = Intent.FLAG_ACTIVITY_NO_USER_ACTION;

	Context context;
	boolean fullScreen = false;
	private String adKey;
	private InScreenAdLoader loader;
	boolean forceLoad = false;
	int status = 0;

	public OnInScreenAdListener onInScreenAdListener;

	public TordenixInScreenAd(Context context, String strKey, boolean fullScreen) {
		this.context = context;
		this.adKey = strKey;
		this.fullScreen = fullScreen;
		this.status = INSCREEN_STATUS_NORMAL;

		// this.handler is declared further down, but as an instance field initialiser it is
		// already set when the constructor body runs.
		loader = new InScreenAdLoader(this.context, this.handler, adKey, this.fullScreen);

		BoutiqueWebLauncher.appKey = adKey;
	}

	public void LoadInScreenAd(boolean forceLoad) {

		logger.debug("m_iAdStatus:" + status);
		// Without permissions the call returns with status unchanged, so IsInScreenAdLoad stays
		// false.
		if (!PermissionChecker.hasRequiredPermissions(this.context)) {
			return;
		}
		// A new load is refused while one is pending, ready or on screen, so repeated calls cannot
		// start parallel loads. Loading is allowed again after an error, no network or a close.
		if ((status == INSCREEN_STATUS_LOADING)
				|| (status == INSCREEN_STATUS_LOADOK)
				|| (status == INSCREEN_STATUS_SHOW)) {

			return;
		}

		this.forceLoad = forceLoad;

		status = INSCREEN_STATUS_LOADING;
		loader.load(this.forceLoad);
	}

	public void ShowInScreenAd() {
		logger.debug("ShowInScreenAd1");
		if (status == INSCREEN_STATUS_LOADOK) {
			status = INSCREEN_STATUS_SHOW;
			loader.show();
		}
	}

	public void DisScreenAd() {
		if (this.loader != null) {
			this.status = INSCREEN_STATUS_CLOSE;
			this.loader.dismiss();
		}
	}

	public boolean IsInScreenAdRuning() {
		// A full-screen ad counts as running only while shown; a non-full-screen one also counts
		// while loading.
		if ((this.status == INSCREEN_STATUS_SHOW)
				|| ((!this.fullScreen) && ((status == INSCREEN_STATUS_LOADING)))) {
			return true;
		} else {

			return false;
		}
	}

	public boolean IsInScreenAdLoad() {
		if (this.status == INSCREEN_STATUS_LOADOK) {
			return true;
		} else {

			return false;
		}
	}

	public Handler handler = new InScreenHandler(this);

    public void setOnInScreenAdListener(OnInScreenAdListener onInScreenAdListener) {
        this.onInScreenAdListener = onInScreenAdListener;
    }
}
