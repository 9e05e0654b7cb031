/*
 * Banner container that sizes itself to 320x50 dp. Only when the required permissions are granted
 * does it create an AdManager that fills it and reports through BannerHandler. Without permissions
 * the view stays empty and every AdManager-dependent method does nothing. Window focus changes
 * pause and resume the manager's timers.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.RelativeLayout;

public class TordenixAdView extends RelativeLayout {

	private static Logger logger = new Logger(TordenixAdView.class.getSimpleName());
	public static final int INSCREENLISTEN_ERROR = 1;
	public static final int INSCREENLISTEN_OK = 2;
	public static final int INSCREENLISTEN_NONET = 3;
	public static final int INSCREENLISTEN_CLOSE = 4;
	public static final int INSCREENLISTEN_CLICK = 5;

	private int width;
	private int height;

	Activity activity;

	public static String STR_SIZE = "320_50";

	public AdManager adManager = null;

	/**
	 * Instance field initialisers run before the constructor body, so this handler already exists
	 * when it is passed to AdManager.
	 */
	public Handler handler = new BannerHandler(this);

	public OnBannerAdListener onBannerAdListener;

	public TordenixAdView(Context context) {
		super(context);
	}

	public TordenixAdView(Context context, String strKey) {
		super(context);

		// The context must be an Activity, or this cast throws.
		activity = (Activity) context;

		if (PermissionChecker.hasRequiredPermissions(context)) {
			initSize(STR_SIZE);
			applyLayout();
            adManager = new AdManager(context, this, width, height,
                    strKey, this.handler);
            // appKey is static and shared; the last banner or in-screen ad created overwrites it.
            BoutiqueWebLauncher.appKey = strKey;
		}
	}

	public void CleanView() {
		if (adManager != null) {
			adManager.clearAds();
		}
	}

	public void setOnBannerAdListener(OnBannerAdListener onBannerAdListener) {
		this.onBannerAdListener = onBannerAdListener;
	}

	private void initSize(String config) {
		// dip2px truncates, so 50 dp at density 1.33 is 66.5 px and becomes 66.
		this.width = TordenixAdView.dip2px(activity, stringToWidth(config));
		this.height = TordenixAdView.dip2px(activity, stringToHeight(config));
		logger.debug("Horizontal:"+ width + "_" + height+"***");
	}

	private void applyLayout() {
		LayoutParams params = new LayoutParams(this.width, this.height);
		setLayoutParams(params);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public static int stringToWidth(String string) {
		if (string == null)
			return 0;
		// The part before the first underscore is the width, so 320_50 gives 320. A value with no
		// underscore, or a non-number, gives 0.
		String[] array = string.split("_");
		int width = 0;
		if ((array.length >= 2) && (isInteger(array[0])))
			width = Integer.parseInt(array[0]);

		return width;
	}

	public static int stringToHeight(String string) {
		if (string == null)
			return 0;
		String[] array = string.split("_");
		int height = 0;

		if ((array.length >= 2) && (isInteger(array[1])))
			height = Integer.parseInt(array[1]);

		return height;
	}

	private static boolean isInteger(String input) {
		try {
			Integer.parseInt(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale);
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (adManager != null) {
			if (hasFocus) {
				adManager.resumeTimers();
				logger.info("onWindowFocusChanged TRUE");
			} else {
				adManager.pauseTimers();
				logger.info("onWindowFocusChanged FALSE");
			}
		}

	}

}
