/*
 * Holds one ad's list fields and the two views the manager stacks for it. The back view shows the
 * content: a WebView for type 2, an ImageView otherwise. The front view is an overlay that setSize
 * fills. init must run first because it creates both views. load then downloads contentUrl on its
 * own thread and posts the result to the handler, which fills the back view, records the state and
 * sends that state as an empty message. click and release act on the target and the views
 * afterwards.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One ad of the list. load() fetches its content off the main thread and tells the manager's
 * handler: state 1 loading, then 2 with message 2, or 3 with message 3.
 */
public class AdItem {
	/** How long DownloadTask.suppressNotifications holds the notification back. */
	public static final long RESET_DELAY_MS = 3000L;

	Activity activity;
	String code;
	int type;
	String contentUrl;
	String url;
	int posted;
	int mode;
	Handler handler;
	int metric;
	int showSeconds;
	int boutiqueSeconds;
	int postTime;
	String tid;
	String name;
	boolean showDowning;
	boolean showTitle;
	int sortWeight;
	int showBoutique;

	/**
	 * 0 before load, 1 while fetching, 2 loaded, 3 failed.
	 */
	private int state = 0;
	private View backView;
	private RelativeLayout frontView;
	private Bitmap bitmap;

	/**
	 * w and h are not kept; setSize receives the size later.
	 */
	public void init(Activity activity, String code, int type, String contentUrl, String targetUrl, int posted, int mode, Handler handler, int w, int h, int metric, int showSecs, int boutiqueSecs, int delay, String adId, String adTitle, boolean showDowning, boolean showTitle, int sortWeight, boolean boutiqueFlag) {
		this.activity = activity;
		this.code = code;
		this.type = type;
		this.contentUrl = contentUrl;
		this.url = targetUrl;
		this.posted = posted;
		this.mode = mode;
		this.handler = handler;
		this.metric = metric;
		this.showSeconds = showSecs;
		this.boutiqueSeconds = boutiqueSecs;
		this.postTime = delay;
		this.tid = adId;
		this.name = adTitle;
		this.showDowning = showDowning;
		this.showTitle = showTitle;
		this.sortWeight = sortWeight;
		// The boolean is stored as 1 or 0.
		this.showBoutique = boutiqueFlag ? 1 : 0;
		// Every item gets its views now: the manager stacks them all, loaded or not.
		if (type == 2) {
			WebView webView = new WebView(activity);
			webView.setBackgroundColor(Color.TRANSPARENT);
			backView = webView;
		} else {
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			backView = imageView;
		}
		// getViewId hands out this generated id.
		backView.setId(View.generateViewId());
		// Both views start GONE, so an item that has not loaded shows nothing.
		backView.setVisibility(View.GONE);
		frontView = new RelativeLayout(activity);
		frontView.setVisibility(View.GONE);
	}

	public void load() {
		state = 1;
		new Thread() {
			public void run() {
				try {
					final byte[] content = AdFetcher.download(contentUrl);
					// Decoding runs on the worker thread. The result is null when the bytes are
					// not an image.
					final Bitmap image = type == 2 ? null : BitmapFactory.decodeByteArray(content, 0, content.length);
					// View work is posted so it runs on the handler's thread, not on this worker.
					handler.post(new Runnable() {
						public void run() {
							if (type == 2) {
								((WebView) backView).loadDataWithBaseURL(contentUrl, new String(content, StandardCharsets.UTF_8), "text/html", "utf-8", null);
							} else if (image != null) {
								bitmap = image;
								((ImageView) backView).setImageBitmap(image);
							}
							// A type 2 item counts as loaded once its HTML reaches the WebView. An
							// image counts only if it decoded, so undecodable bytes end in state
							// 3.
							finishLoad(type == 2 || image != null);
						}
					});
				} catch (IOException e) {
					AdManager.log.info("load " + contentUrl + ": " + e);
					handler.post(new Runnable() {
						public void run() {
							finishLoad(false);
						}
					});
				}
			}
		}.start();
	}

	private void finishLoad(boolean ok) {
		// The message code equals the new state: 2 for success, 3 for failure.
		state = ok ? 2 : 3;
		handler.sendEmptyMessage(state);
	}

	/**
	 * Builds the overlay: the title along the bottom when showTitle is set, and with style 7 the
	 * boutique mark in the right tenth; style 8 leaves the mark out.
	 */
	public void setSize(int style, int w, int h) {
		// Clearing first lets setSize run again, for example on a new size, without stacking
		// overlays.
		frontView.removeAllViews();
		if (showTitle && name != null) {
			TextView title = new TextView(activity);
			title.setText(name);
			title.setTextColor(Color.WHITE);
			title.setBackgroundColor(0x80000000);
			title.setSingleLine(true);
			// With w 480 and style 7, the title is 432 wide and the mark takes the right 48, so
			// the two never overlap.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(style == 7 ? w - w / 10 : w, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			frontView.addView(title, lp);
		}
		if (style == 7) {
			TextView mark = new TextView(activity);
			mark.setText("精品");
			mark.setTextColor(Color.WHITE);
			mark.setBackgroundColor(0xFFE65100);
			mark.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w / 10, h);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			frontView.addView(mark, lp);
		}
	}

	/**
	 * The click of an ad that is not an image: a mode 2 target is an app to download, a mode 1
	 * target a page for the browser.
	 */
	public void click() {
		if (mode == 2) {
			// A tid that is not an integer is passed as id 0.
			int id = AdManager.isInteger(tid) ? Integer.parseInt(tid) : 0;
			BoutiqueWebLauncher.getInstance().launch(activity, id, url, showDowning, true, false, name);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	public void release() {
		// For images, the view lets go of the bitmap before the bitmap is recycled, so it never
		// draws a recycled bitmap.
		if (backView instanceof WebView) {
			((WebView) backView).destroy();
		} else {
			((ImageView) backView).setImageBitmap(null);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	public String getLabel() {
		if (type == 1) {
			return "image";
		}
		// Type 1 is "image", 2 is "html", and anything else is "other".
		return type == 2 ? "html" : "other";
	}

	public int getState() {
		return state;
	}

	public int getMetric() {
		return metric;
	}

	public int getAdType() {
		return type;
	}

	public String getTid() {
		return tid;
	}

	public View getBackView() {
		return backView;
	}

	public View getFrontView() {
		return frontView;
	}

	public int getViewId() {
		return backView.getId();
	}
}
