/*
 * load sizes the ad to the full screen, or to four fifths of each side, makes a new TordenixAdView
 * and gives it an AdManager that reports to the caller's handler. show must follow load: it
 * centres that view in a layout with a close button at the top right and shows it in a translucent
 * dialog. The close button and dismiss both end the dialog, and onDismiss then clears the view and
 * sends 4 to the handler.
 */
package cn.tordenix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Loads an interstitial through an AdManager on a view of its own and shows it in a dialog with a
 * close control. AdManager's messages 1, 2 and 3 and the close (4) go to the given handler.
 */
public class InScreenAdLoader implements View.OnClickListener, DialogInterface.OnDismissListener {
	private final Context context;
	private final Handler handler;
	private final String key;
	private final boolean fullScreen;
	private TordenixAdView adView;
	private Dialog dialog;
	private int width;
	private int height;

	InScreenAdLoader(Context context, Handler handler, String key, boolean fullScreen) {
		this.context = context;
		this.handler = handler;
		this.key = key;
		this.fullScreen = fullScreen;
	}

	/** Every load asks the server anew, forced or not. */
	public void load(boolean force) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// On a 1080 by 1920 screen without fullScreen, this gives 864 by 1536.
		width = fullScreen ? dm.widthPixels : dm.widthPixels * 4 / 5;
		height = fullScreen ? dm.heightPixels : dm.heightPixels * 4 / 5;
		// Each call builds a new view and manager, replacing the ones from the last load.
		adView = new TordenixAdView(context);
		adView.adManager = new AdManager(context, adView, width, height, key, handler);
	}

	public void show() {
		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(adView, lp);
		Button close = new Button(context);
		close.setText("关闭");
		close.setOnClickListener(this);
		RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(close, closeLp);
		// The fullscreen theme also hides the status bar; both themes are translucent without a
		// title bar.
		dialog = new Dialog(context, fullScreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	public void dismiss() {
		// Before show, or after a close, there is no dialog and nothing happens.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void onClick(View v) {
		dismiss();
	}

	public void onDismiss(DialogInterface d) {
		// Clearing the field makes a later dismiss do nothing instead of acting on a closed
		// dialog.
		dialog = null;
		adView.CleanView();
		handler.sendEmptyMessage(TordenixAdView.INSCREENLISTEN_CLOSE);
	}
}
