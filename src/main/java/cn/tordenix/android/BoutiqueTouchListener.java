/*
 * Handles touches on each ad view that AdManager.initViews sets up. A release inside the view
 * either opens the boutique wall or goes to handleClick with the position as "x_y". The wall opens
 * when the current ad has showBoutique 1 and the touch falls in the right tenth; it starts
 * TordenixAdActivity with the wall path and query under "Wall".
 */
package cn.tordenix.android;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

class BoutiqueTouchListener implements View.OnTouchListener {
    final AdManager outer;

    BoutiqueTouchListener(AdManager adManager) {
        this.outer = adManager;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isValidExchange = false;
        // Only an ACTION_UP inside the view counts. Every other event returns true so the rest
        // of the gesture keeps arriving.
        if (event.getX() >= 0.0f && event.getY() >= 0.0f && event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
            isValidExchange = true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP || !isValidExchange) {
            return true;
        }
        float px = event.getX();
        float py = event.getY();
        // the rightmost tenth of the banner opens the boutique wall
        Rect boutiqueRect = new Rect(this.outer.width - (this.outer.width / 10), 0, this.outer.width, this.outer.height);
        // With width 480 the area spans x 432 to 479, since Rect.contains excludes the right edge.
        boolean clickedOnBoutiqueArea = boutiqueRect.contains((int) px, (int) py);
        // The ad is taken from currentIndex, not from the touched view.
        int index = this.outer.currentIndex % this.outer.ads.size();
        AdItem adItem = this.outer.ads.get(index);
        AdManager.log.info("点击bBoutique:" + clickedOnBoutiqueArea + "m_iShowBoutique:" + adItem.showBoutique);
        if (adItem.showBoutique == 1 && clickedOnBoutiqueArea) {
            Intent intent = new Intent(this.outer.mActivity, TordenixAdActivity.class);
            intent.putExtra("Wall", AdConfig.wallPath + "?" + this.outer.requestBuilder.buildWallQuery(this.outer.code));
            this.outer.mActivity.startActivity(intent);
            return false;
        }
        this.outer.handleClick(px + "_" + py);
        return false;
    }
}
