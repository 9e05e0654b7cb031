/*
 * Full-screen WebView container that shows an app wall page with a centred progress bar and
 * exposes a JavaScript bridge named JavaScriptCallBack to it. The bridge lets the page check
 * whether a package is installed, open or fetch an app, and go back. Every app-related call first
 * checks that the current page shares scheme and authority with the wall URL. Apps with a .apk
 * download go to a BoutiqueLauncher kept per id, other downloads open in TordenixAdActivity, and
 * going back from the first page sends message 1 to the supplied handler.
 */
package cn.tordenix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONObject;

public class BoutiqueLayout extends RelativeLayout {

    private final int webViewId = 11;
    private final int progressBarId = 12;

    static Logger logger = new Logger(BoutiqueLayout.class.getSimpleName());

    public WebView webView;

    ProgressBar progressBar;
    private String url;
    // the page the WebView last started; the bridge serves only pages of the wall's own origin
    volatile String pageUrl;
    Context context;
    Handler handler;
    public JavaScriptCallBack jsCallBack;
    ArrayList<BoutiqueLauncher> launchers;

    private int marginLeft;
    private int marginTop;

    public BoutiqueLayout(Context context, String url, Handler handler) {
        super(context);
        this.url = url;
        this.context = context;
        this.handler = handler;

        launchers = new ArrayList<BoutiqueLauncher>();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        setLayoutParams(layoutParams);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Centres the progress bar by offsetting fixed sizes from the screen size; on a 720x1280
        // screen the margins come out as 327 and 565.
        marginLeft = (dm.widthPixels - 66) / 2;
        marginTop = (dm.heightPixels - 150) / 2;

        // 创建WebView控件
        this.webView = new WebView(context);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        // The WebView fills the layout and the progress bar sits above it because the bar is added
        // second.
        webView.setId(this.webViewId);
        addView(webView, params);

        this.progressBar = new ProgressBar(context);
        LayoutParams pbParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        pbParams.leftMargin = marginLeft;
        pbParams.topMargin = marginTop;
        this.progressBar.setId(this.progressBarId);
        addView(progressBar, pbParams);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        jsCallBack = new JavaScriptCallBack(this, webView);
        this.webView.addJavascriptInterface(jsCallBack, "JavaScriptCallBack");
        webView.setWebViewClient(new BoutiqueWebViewClient(this));
        this.webView.setWebChromeClient(new BoutiqueChromeClient(this));
        if (this.url != null) {
            // A URL without a scheme gets http so that isWallPage has a scheme to compare. A null
            // URL loads nothing and makes goBack a no-op.
            if (!this.url.contains("://")) {
                this.url = "http://" + this.url;
            }
            webView.loadUrl(this.url);
        }
    }

    public void goBack() {
        logger.debug("goBack:" + this.url);

        if (this.url == null) {
            return;
        }

        // With no WebView history left, the host is notified through the handler with message 1
        // instead.
        if (webView.canGoBack()) {
            logger.debug("goBack1");
            webView.goBack();
        } else {

            logger.debug("goBack2");
            notifyHandler(1);
        }

    }

    public void setConfig(int id, String strdown, String strname) {
        int size = launchers.size();

        // reuse the launcher already created for this id
        for (int i = 0; i < size; i++) {
            BoutiqueLauncher launcher = launchers.get(i);
            if (launcher.getType() == id) {
                launcher.openBoutique(strdown, strname);
                return;
            }
        }

        BoutiqueLauncher launcher = new BoutiqueLauncher(context);
        launcher.setConfig(id, strdown, strname);
        launcher.openBoutique(strdown, strname);

        launchers.add(launcher);

    }

    public void openWebPage(String strdown) {
        Intent intent = new Intent(this.context, TordenixAdActivity.class);
        // JSONObject.quote escapes the URL so it cannot break the JSON text; IsPost 0 means
        // TordenixAdActivity.loadAdJson schedules no click post.
        intent.putExtra("WebUrl", "{Code:'',IsPost:0,Url:" + JSONObject.quote(strdown) + ",AdTID:'',ClickPI:'',ClickTime:0,PostTime:0,Type:0}");
        context.startActivity(intent);
    }

    boolean isWallPage() {
        // JavaScript bridge methods run on a WebView background thread, which is why pageUrl is
        // volatile. A null pageUrl parses as empty and never matches. An https page opened from an
        // http wall also fails, because the schemes must match.
        Uri wall = Uri.parse(url), page = Uri.parse(pageUrl == null ? "" : pageUrl);
        return wall.getAuthority() != null && wall.getAuthority().equals(page.getAuthority())
                && wall.getScheme().equals(page.getScheme());
    }

    public static boolean isAppInstalled(Context context, String uri) {
        if (uri == null)
            return false;
        try {
            // getApplicationInfo throws NameNotFoundException for an unknown package; besides a
            // null name, that is the only way this returns false.
            context.getPackageManager().getApplicationInfo(uri,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public void notifyHandler(int what) {
        Message msg = new Message();
        msg.what = what;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public static class JavaScriptCallBack {
        final BoutiqueLayout layout;

        public JavaScriptCallBack(BoutiqueLayout layout, WebView webView) {
            this.layout = layout;
        }

        @JavascriptInterface
        public boolean installApp(String uri) {
            BoutiqueLayout.logger.debug("installApp" + uri);
            if (!layout.isWallPage()) {
                return false;
            }
            return BoutiqueLayout.isAppInstalled(layout.context, uri);
        }

        @JavascriptInterface
        public void openApp(int id, String strdown, String openApp, String strname) {
            BoutiqueLayout.logger.debug("id:" + id);
            BoutiqueLayout.logger.debug("strdown:" + strdown);
            BoutiqueLayout.logger.debug("openApp:" + openApp);
            BoutiqueLayout.logger.debug("strname:" + strname);
            if (!layout.isWallPage()) {
                return;
            }
            // An installed app is launched directly; otherwise the download URL's .apk suffix
            // decides between the launcher path and a browser page.
            Intent launchIntent = layout.context.getPackageManager()
                    .getLaunchIntentForPackage(openApp);
            if (launchIntent != null) {
                layout.context.startActivity(launchIntent);
            } else {
                if (strdown.endsWith(".apk")) {
                    layout.setConfig(id, strdown, strname);
                } else {
                    layout.openWebPage(strdown);
                }
            }
        }

        @JavascriptInterface
        public void goBack() {

            layout.goBack();
        }
    }

}
