/*
 * A translucent overlay: the 0x99 alpha makes it about 60% opaque. Style 1 adds a spinner half the
 * height square, so h 100 gives 50 by 50.
 */
package cn.tordenix.android;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The overlay that covers the banner for the two seconds after a click.
 */
public class BoutiqueView extends RelativeLayout {

	public BoutiqueView(Context context) {
		super(context);
	}

	/** style 1 dims the banner and turns a spinner in its middle; other styles only dim it. */
	public void init(int style, int w, int h) {
		setBackgroundColor(0x99000000);
		if (style == 1) {
			LayoutParams lp = new LayoutParams(h / 2, h / 2);
			lp.addRule(CENTER_IN_PARENT);
			addView(new ProgressBar(getContext()), lp);
		}
	}
}
