/*
 * WebView client for a BoutiqueLayout that keeps navigation inside the WebView and records the
 * current page URL. It hides the layout's progress bar when a load finishes or fails, and on an
 * error it also hides the WebView and shows an alert dialog.
 */
package cn.tordenix.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BoutiqueWebViewClient extends WebViewClient
{
  BoutiqueWebViewClient(BoutiqueLayout bl)
  {
    this.bl = bl;
  }

  /**
   * The URL is loaded here and true is returned, so links open in this WebView; the WebView is
   * made visible again in case an earlier error hid it.
   */
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    view.loadUrl(url);
    bl.webView.setVisibility(View.VISIBLE);
    return true;
  }

  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    bl.pageUrl = url;
  }

  public void onPageFinished(WebView wv, String url){
	  BoutiqueLayout.logger.log("***WebView ok:" + url);
	  bl.progressBar.setVisibility(View.GONE);
  }
  
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
	  bl.webView.setVisibility(View.GONE);  
	  // The dialog's confirm button is handled by a ConfirmClickListener bound to this client.
	  new AlertDialog.Builder(bl.context).setTitle("提示").setMessage("打开页面失败！请检查网络是否连接！").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("确认", new ConfirmClickListener(this)).show();
      bl.progressBar.setVisibility(View.GONE);
  }
  
  final BoutiqueLayout bl;
}
