/*
 * Fetches an ad list, parses it into AdItems and rotates them in the ad view on timers. The
 * constructor checks the network and sends the request, and AdRequestListener hands the reply to
 * onAdResponse. That parses a header into AdConfig statics and each further entry into an AdItem,
 * then starts loading up to three items at a time. Messages on handler call startAds, which starts
 * display once a loaded item reaches state 2. NextAdTask, PutShowTask and ClickAdTask run on their
 * own Handlers, and pauseTimers and resumeTimers keep the remaining delays in nextDelayMs and
 * boutiqueRemainingMs. Results go to the caller's Handler as what 1 with a text, 2 when display
 * starts, or 3 when there is no network.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    /**
     * Publisher code passed into every request, report and AdItem.
     */
    String code;
    /**
     * Grows without wrapping, so every reader takes it modulo ads.size().
     */
    int currentIndex = 0;
    Activity mActivity;
    private NextAdTask nextAdTask;
    private PutShowTask putShowTask;
    private ClickAdTask clickAdTask;
    public int width;
    public int height;

    private boolean paused = true;
    private boolean adStarted = false;
    /**
     * Set by PutShowTask when the boutique delay ends and cleared by showNextAd; while it is set,
     * resumeTimers does not post PutShowTask again.
     */
    boolean showPending = false;
    /**
     * True from a click until hideBoutique runs, so touches in that window are ignored.
     */
    private boolean clickHandled = false;
    /**
     * How many items from the front of the list loadNextBatch has started loading; startAds checks
     * only these.
     */
    private int loadedCount = 0;

    ArrayList<AdItem> ads;
    private TordenixAdView adView;
    private BoutiqueView boutiqueView;
    static Logger log = new Logger(AdManager.class.getSimpleName());
    private AdFetcher adFetcher;
    private PageTransition animator;
    private Handler messageHandler;
    private Handler nextAdHandler;
    private Handler putShowHandler;
    private Handler clickAdHandler;
    private long animDuration = 700L;
    private long animDelay = 0L;
    /**
     * Seconds the current ad stays up; pauseNextTimer and the click time in handleClick both
     * rebuild from it.
     */
    private int showSeconds = 0;
    private int boutiqueSeconds = 5;
    private int pendingCount = 0;
    /**
     * Delay last posted for NextAdTask, or the time still left after a pause.
     */
    private long nextDelayMs = 0L;
    /**
     * When NextAdTask was last posted; zero until the first post.
     */
    private long nextStartTime = 0L;
    long boutiqueRemainingMs = 0L;
    private long boutiqueStartTime = 0L;
    private int switchCount = 0;
    AdRequester requester;
    AdConfig requestBuilder;

    /**
     * Handed to each AdItem at init; its messages 2 and 3 call startAds.
     */
    public Handler handler = new AdHandler(this);

    AdManager(Context context, TordenixAdView adRootView, int w, int h, String pubCode, Handler handler) {
        this.messageHandler = handler;
        this.mActivity = (Activity) context;
        this.adView = adRootView;
        this.width = w;
        this.height = h;
        this.code = pubCode;
        this.animator = new PageTransition();
        this.requester = new AdRequester();

        this.requestBuilder = new AdConfig(context);

        this.adFetcher = new AdFetcher();
        this.nextAdTask = new NextAdTask(this);
        this.nextAdHandler = new Handler();
        this.putShowTask = new PutShowTask(this);
        this.putShowHandler = new Handler();
        this.clickAdTask = new ClickAdTask(this);
        this.clickAdHandler = new Handler();
        // Without a network it posts what 3 and returns before the request, so paused stays true.
        if (!isNetworkAvailable(context)) {
            postMessage(3, "");
            return;
        }
        if (getAssetDrawable(mActivity, "btn_goback_press.png", true) == null) {
            log.info("getAssertDrawable: false");
            paused = false;
        }
        // paused ends false whether or not the asset was found. showCurrentAd schedules timers
        // and handleClick acts only while it is false.
        paused = false;
        // The reply arrives later through AdRequestListener.
        sendAdRequest();
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo net = cm.getActiveNetworkInfo();
        return net != null && net.isConnected();
    }

    private void sendAdRequest() {
        String requestBase;
        String requestParams;
        log.debug("postRequestAdT");
        if (this.adFetcher == null) {
            return;
        }
        requestBase = this.adFetcher.getBaseUrl();
        // AdConfig builds the query from the publisher code, and AdFetcher reports back through a
        // listener bound to this manager.
        requestParams = this.requestBuilder.buildRequest(this.code);
        this.adFetcher.setParams(requestBase, requestParams);
        this.adFetcher.start(new AdRequestListener(this));
    }

    final void onAdResponse(String responseText) {
        if (this.adFetcher != null) {
            // A null result, like the "0" case checked below, posts what 1 with a text and loads
            // nothing.
            String parsedText = this.adFetcher.fetchAds(responseText);
            if (parsedText != null) {
                if (parsedText == "0") {
                    postMessage(1, "无广告匹配");
                    return;
                }
                loadAds(parsedText);
                return;
            }
        }
        postMessage(1, "请求数据异常");
    }

    /**
     * pauseTimers runs while adStarted is still true, so both pending timers are cancelled before the
     * flag drops.
     */
    public void clearAds() {
        pauseTimers();
        this.adStarted = false;
        if (this.adView != null) {
            this.adView.removeAllViews();
        }
        if (this.ads != null) {
            if (!this.ads.isEmpty()) {
                for (int i = 0; i < this.ads.size(); i++) {
                    AdItem adItem = this.ads.get(i);
                    // Only items in state 2 are released before the list is emptied.
                    if (adItem.getState() == 2) {
                        adItem.release();
                    }
                }
            }
            this.ads.clear();
        }
    }

    public void loadAds(String adListStr) {
        // Each call replaces the list, so ads from an earlier reply are dropped.
        this.ads = new ArrayList<AdItem>();
        parseAdList(adListStr);
        if (AdConfig.sortMode == 1) {
            sortAdsByMetric();
        }
        if (this.ads.isEmpty()) {
            // Nothing usable was parsed. It sends the same "2" request that startAds sends when no
            // ad can be shown, and posts nothing to the caller.
            this.requester.request(this.requestBuilder.buildRequest(this.code, "2"));
        } else {
            loadNextBatch();
        }
    }

    // The first entry is the header, the others describe one ad each.
    private void parseAdList(String adListStr) {
        String[] items = adListStr.split(",");
        // A reply with no comma has only a header, so nothing is parsed and the list stays empty.
        // For "h,a,b", h goes to parseAdHeader and a and b go to parseAdItem.
        if (items.length > 1) {
            for (int i = 0; i < items.length; i++) {
                log.debug(items[i]);
                if (i == 0) {
                    parseAdHeader(items[0]);
                } else {
                    parseAdItem(items[i]);
                }
            }
        }
    }

    private void parseAdHeader(String headerStr) {
        String[] parts = headerStr.split("\\|");
        // Fields are "|"-separated. Fewer than ten leaves every AdConfig value as it was, and
        // field 3 is never read.
        if (parts.length >= 10) {
            AdConfig.countUrl = parts[0];
            AdConfig.statUrl = parts[1];
            AdConfig.tcUrl = parts[2];
            // An integer field that does not parse keeps the previous value, and a flag is true
            // only for exactly 1.
            if (isInteger(parts[4])) {
                AdConfig.adsEnabled = Integer.parseInt(parts[4]) == 1;
            }
            if (isInteger(parts[5])) {
                AdConfig.clickInApp = Integer.parseInt(parts[5]) == 1;
            }
            if (isInteger(parts[6])) {
                AdConfig.refreshEnabled = Integer.parseInt(parts[6]) == 1;
            }
            if (isInteger(parts[7])) {
                AdConfig.sortMode = Integer.parseInt(parts[7]);
            }
            if (isInteger(parts[8])) {
                AdConfig.logEnabled = Integer.parseInt(parts[8]) == 1;
            }
            AdConfig.requestPath = parts[9];
            if (parts.length >= 11) {
                AdConfig.wallPath = parts[10];
            }
            if (parts.length >= 12) {
                // The field needs at least 16 characters; the key is characters 2 to 15, 14 in
                // all.
                String key = parts[11].substring(2, 16);
                AdTimeStore.getInstance().setKey(key);
                log.info("str:" + key);
            }
            // With the local clock at 1000 s and field 12 at 990, the offset is 10, and reports
            // later compute server seconds as local seconds minus 10.
            if (parts.length >= 13 && isInteger(parts[12])) {
                // difference between local and server time, in seconds
                AdTimeStore.getInstance().setOffset((System.currentTimeMillis() / 1000) - Integer.parseInt(parts[12]));
            }
        }
    }

    private void parseAdItem(String adItemStr) {
        String[] parts = adItemStr.split("\\|");
        int posted = 0;
        int type = 1;
        // These defaults stay whenever the matching numeric field fails to parse.
        int showSecs = 15;
        int metric = 0;
        int boutiqueSecs = 15;
        int delay = 0;
        boolean showDowning = true;
        boolean showTitle = true;
        int sortWeight = 0;
        boolean boutiqueFlag = false;
        log.debug("FilterAdT Length:" + parts.length);
        // The entry is dropped if it has fewer than 11 fields, if posted or mode is not 1 or 2, or
        // if posted, type or mode does not parse.
        if (parts.length >= 11) {
            String adId = parts[0];
            String adTitle = parts[1];
            if (isInteger(parts[2])) {
                posted = Integer.parseInt(parts[2]);
                if (posted == 1 || posted == 2) {
                    if (isInteger(parts[3])) {
                        type = Integer.parseInt(parts[3]);
                        if (isInteger(parts[4])) {
                            int mode = Integer.parseInt(parts[4]);
                            if (mode == 1 || mode == 2) {
                                String contentUrl = parts[5];
                                String targetUrl = parts[6];
                                if (isInteger(parts[7])) {
                                    showSecs = Integer.parseInt(parts[7]);
                                }
                                // The cap applies only when field 8 parses. With field 7 at 10 and
                                // field 8 unparsable, boutiqueSecs stays 15, and showCurrentAd and
                                // showNextAd cap it later.
                                if (isInteger(parts[8])) {
                                    // never longer than the ad is shown
                                    boutiqueSecs = Integer.parseInt(parts[8]);
                                    if (boutiqueSecs >= showSecs) {
                                        boutiqueSecs = showSecs;
                                    }
                                }
                                if (isInteger(parts[9])) {
                                    delay = Integer.parseInt(parts[9]);
                                }
                                if (isInteger(parts[10])) {
                                    metric = Integer.parseInt(parts[10]);
                                }
                                AdItem item = new AdItem();
                                // Fields 11 and 12 are "_"-separated lists. A flag becomes true
                                // only when its list holds the code from getTypeCode(1), and it
                                // stays true when the field is absent.
                                if (parts.length >= 12) {
                                    String showDownList = parts[11];
                                    if (showDownList != null) {
                                        showDowning = containsValue(showDownList, this.requestBuilder.getTypeCode(1));
                                    }
                                    log.debug("strShowDown" + parts[11] + "ckeckShowDowning:" + showDowning);
                                }
                                if (parts.length >= 13) {
                                    String showTitleList = parts[12];
                                    if (showTitleList != null) {
                                        showTitle = containsValue(showTitleList, this.requestBuilder.getTypeCode(1));
                                    }
                                }
                                // Field 13 is not read; fields 14 and 15 are optional.
                                if (parts.length >= 15 && isInteger(parts[14])) {
                                    sortWeight = Integer.parseInt(parts[14]);
                                }
                                if (parts.length >= 16 && isInteger(parts[15])) {
                                    boutiqueFlag = Integer.parseInt(parts[15]) == 1;
                                }
                                log.debug("bShowTitle:" + showTitle);
                                item.init(this.mActivity, this.code, type, contentUrl, targetUrl, posted, mode, this.handler, this.width, this.height, metric, showSecs, boutiqueSecs, delay, adId, adTitle, showDowning, showTitle, sortWeight, boutiqueFlag);
                                this.ads.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    final void startAds() {
        boolean allFailed = true;
        // Only the first loadedCount items are checked. The first one in state 0 or 1 stops the
        // scan and leaves the decision to a later message.
        if (!this.ads.isEmpty()) {
            for (int i = 0; i < this.loadedCount; i++) {
                AdItem adItem = this.ads.get(i);
                if (adItem.getState() == 0 || adItem.getState() == 1) {
                    allFailed = false;
                    break;
                }
                // The first item in state 2 starts display once: it sends a "1" request, posts
                // what 2, builds the views and calls showCurrentAd. adStarted keeps later items
                // and later calls from repeating this.
                if (adItem.getState() == 2 && !this.adStarted) {
                    log.info("m_bStartAdT:" + this.adStarted);
                    this.adStarted = true;
                    this.requester.request(this.requestBuilder.buildRequest(this.code, "1"));
                    postMessage(2, "");
                    initViews();
                    showCurrentAd();
                }
            }
        }
        // No loaded item is in state 0 or 1. The next batch loads if any items remain; otherwise,
        // if display never started, the "2" request goes out with what 1. An empty list ends up
        // here too and reports failure.
        if (allFailed) {
            if (this.loadedCount < this.ads.size()) {
                loadNextBatch();
            } else if (!this.adStarted) {
                this.requester.request(this.requestBuilder.buildRequest(this.code, "2"));
                postMessage(1, "加载广告失败");
            }
        }
    }

    private void initViews() {
        // The boutique view is added first and hidden; handleClick brings it to the front.
        this.boutiqueView = new BoutiqueView(this.mActivity);
        this.boutiqueView.init(1, this.width, this.height);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.width, this.height);
        this.adView.addView(this.boutiqueView, lp);
        this.boutiqueView.setVisibility(View.GONE);
        // Views are added for every item, loaded or not, and each item's view, found by its id,
        // gets its own BoutiqueTouchListener.
        for (int i = 0; i < this.ads.size(); i++) {
            AdItem adItem = this.ads.get(i);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(this.width, this.height);
            if (adItem.showBoutique == 1) {
                adItem.setSize(7, this.width, this.height);
            } else {
                adItem.setSize(8, this.width, this.height);
            }
            this.adView.addView(adItem.getFrontView(), lp2);
            this.adView.addView(adItem.getBackView(), lp2);
            this.adView.findViewById(adItem.getViewId()).setOnTouchListener(new BoutiqueTouchListener(this));
        }
    }

    public void handleClick(String position) {
        if (this.clickHandled) {
            return;
        }
        this.clickHandled = true;
        this.boutiqueView.bringToFront();
        this.boutiqueView.setVisibility(View.VISIBLE);
        // ClickAdTask calls hideBoutique after 2000 ms, which clears clickHandled. The boutique
        // view shows even when the click itself is not counted.
        this.clickAdHandler.postDelayed(this.clickAdTask, 2000L);
        // Clicks count only while paused is false and display has started.
        if (!this.paused && this.adStarted) {
            // milliseconds the current ad has been shown so far
            int showTime = (int) (((this.showSeconds * 1000) - this.nextDelayMs) + (System.currentTimeMillis() - this.nextStartTime));
            int index = this.currentIndex % this.ads.size();
            if (index >= this.ads.size()) {
                return;
            }
            AdItem adItem = this.ads.get(index);
            // Example: showSeconds 15, paused 6 s in (nextDelayMs 9000), resumed, then clicked 2 s
            // later gives 15000 - 9000 + 2000 = 8000 ms, so clickSecs is 8.
            int clickSecs = showTime / 1000;
            // Type 1 ads build a JSON description of the click. IsPost is 1 unless clickInApp is
            // off and mode is 2.
            if (adItem.getAdType() == 1) {
                ClickState.inApp = true;
                // The static TordenixAdActivity flags are reset before each new click.
                TordenixAdActivity.postClicked = false;
                TordenixAdActivity.backPressed = false;
                TordenixAdActivity.pageLoaded = false;
                int type = 1;
                if (!AdConfig.clickInApp && adItem.mode == 2) {
                    ClickState.inApp = false;
                    type = 0;
                }
                String webUrl = null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("Code", this.code);
                    json.put("IsPost", type);
                    json.put("Url", adItem.url);
                    json.put("AdTID", adItem.tid);
                    json.put("ClickTime", clickSecs);
                    json.put("ClickPI", position);
                    json.put("PostTime", adItem.postTime);
                    json.put("Type", 1);
                    webUrl = json.toString();
                } catch (JSONException e) {
                    log.info("Json Error:" + e.toString());
                }
                Drawable img = getAssetDrawable(this.mActivity, "btn_goback_press.png", true);
                // Without the asset, the URL opens in a browser and the click is reported here.
                // With the asset, the JSON goes to TordenixAdActivity under "WebUrl", and this
                // method sends no report.
                if (img == null) {
                    openUrl(adItem.url);
                    // With clickInApp off and mode 2, no click report is sent.
                    if (!AdConfig.clickInApp && adItem.mode == 2) {
                        return;
                    }
                    AdTimeStore store = AdTimeStore.getInstance();
                    // Server seconds come from the offset that parseAdHeader stored.
                    long serverSecs = (System.currentTimeMillis() / 1000) - store.getOffset();
                    String timeText = store.formatTime(serverSecs);
                    this.requester.report(this.requestBuilder.buildClickRequest(this.code, adItem.tid, String.valueOf(clickSecs), position, serverSecs, timeText));
                    return;
                }
                Intent intent = new Intent(this.mActivity, TordenixAdActivity.class);
                intent.putExtra("WebUrl", webUrl);
                this.mActivity.startActivityForResult(intent, 0);
                return;
            }
            // Other ad types handle the click in AdItem.click, then report under the same
            // clickInApp and mode rule.
            adItem.click();
            if (!AdConfig.clickInApp && adItem.mode == 2) {
                return;
            }
            AdTimeStore store = AdTimeStore.getInstance();
            long serverSecs = (System.currentTimeMillis() / 1000) - store.getOffset();
            String timeText = store.formatTime(serverSecs);
            this.requester.report(this.requestBuilder.buildClickRequest(this.code, adItem.tid, String.valueOf(clickSecs), position, serverSecs, timeText));
        }
    }

    private void openUrl(String url) {
        if (url == null) {
            Uri uri = Uri.parse("http://www.admaker.example");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            this.mActivity.startActivity(it);
            return;
        }
        if (url.length() > 7) {
            if (!url.substring(0, 7).equals("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            this.mActivity.startActivity(it);
            return;
        }
        Uri uri = Uri.parse("http://www.admaker.example");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        this.mActivity.startActivity(it);
    }

    public void hideBoutique() {
        if (this.boutiqueView != null) {
            this.boutiqueView.setVisibility(View.GONE);
        }
        this.clickHandled = false;
    }

    public void showCurrentAd() {
        // Skips ahead to the first item in state 2. startAds calls this only after seeing one;
        // with no such item the loop does not end.
        AdItem adItem = this.ads.get(this.currentIndex % this.ads.size());
        while (adItem.getState() != 2) {
            this.currentIndex++;
            adItem = this.ads.get(this.currentIndex % this.ads.size());
        }
        View backView = adItem.getBackView();
        View frontView = adItem.getFrontView();
        frontView.setVisibility(View.GONE);
        boolean isTransparent = false;
        log.debug("Name:" + adItem.name + "  Metric:" + adItem.getMetric() + " Type:" + adItem.getLabel());
        if (adItem.getAdType() == 2) {
            isTransparent = true;
        }
        log.info("startAdTxxx");
        // The first ad fades in with no outgoing views, and type 2 ads are passed as transparent.
        this.animator.fade(backView, null, frontView, null, this.animDuration, this.animDelay, isTransparent);
        // The remaining times are stored even when no timer is posted, so resumeTimers can post them
        // later.
        this.showSeconds = adItem.showSeconds;
        this.boutiqueSeconds = adItem.boutiqueSeconds > this.showSeconds ? this.showSeconds : adItem.boutiqueSeconds;
        this.nextDelayMs = this.showSeconds * 1000;
        this.boutiqueRemainingMs = this.boutiqueSeconds * 1000;
        if (this.paused) {
            return;
        }
        scheduleNextAd(this.showSeconds * 1000);
        scheduleBoutique(this.boutiqueSeconds * 1000);
    }

    public void showNextAd() {
        if (this.ads.isEmpty()) {
            return;
        }
        // The outgoing item is read before findNextAd moves currentIndex.
        AdItem currentAd = this.ads.get(this.currentIndex % this.ads.size());
        View lastBackView = currentAd.getBackView();
        View lastFrontView = currentAd.getFrontView();
        AdItem nextAd = findNextAd();
        this.showSeconds = nextAd.showSeconds;
        this.boutiqueSeconds = nextAd.boutiqueSeconds > this.showSeconds ? this.showSeconds : nextAd.boutiqueSeconds;
        // Clearing showPending lets resumeTimers post the new ad's boutique timer again.
        this.showPending = false;
        log.debug("Name:" + nextAd.name + "  Metric:" + nextAd.getMetric() + " Type:" + nextAd.getLabel());
        // When the next displayable item is the current one, it returns before posting either
        // timer, so nothing advances unless resumeTimers posts one.
        if (nextAd.getBackView() == currentAd.getBackView()) {
            return;
        }
        this.boutiqueRemainingMs = 0;
        scheduleNextAd(this.showSeconds * 1000);
        scheduleBoutique(this.boutiqueSeconds * 1000);
        boolean isTransparent = false;
        View nextBackView = nextAd.getBackView();
        View nextFrontView = nextAd.getFrontView();
        if (nextAd.getAdType() == 2) {
            isTransparent = true;
        }
        nextBackView.bringToFront();
        // cycle through five transition animations
        this.switchCount++;
        // switchCount rises before the choice, so switches run slide from right, slide from top,
        // fade and slide, zoom in, then rotate in on every fifth.
        if (this.switchCount % 5 == 0) {
            this.animator.rotateIn(nextBackView, lastBackView, nextFrontView, lastFrontView, this.animDuration, this.animDelay, isTransparent);
            return;
        }
        if (this.switchCount % 5 == 1) {
            this.animator.slideFromRight(nextBackView, lastBackView, nextFrontView, lastFrontView, this.animDuration, this.animDelay, isTransparent);
            return;
        }
        if (this.switchCount % 5 == 2) {
            this.animator.slideFromTop(nextBackView, lastBackView, nextFrontView, lastFrontView, this.animDuration, this.animDelay, isTransparent);
            return;
        }
        if (this.switchCount % 5 == 3) {
            this.animator.fadeAndSlide(nextBackView, lastBackView, nextFrontView, lastFrontView, this.animDuration, this.animDelay, isTransparent);
        } else if (this.switchCount % 5 == 4) {
            this.animator.zoomIn(nextBackView, lastBackView, nextFrontView, lastFrontView, this.animDuration, this.animDelay, isTransparent);
        }
    }

    public void pauseTimers() {
        this.paused = true;
        // Before display starts nothing is posted, so only the flag changes; showCurrentAd then
        // stores the delays without posting them.
        if (this.adStarted) {
            pauseNextTimer();
            pauseBoutiqueTimer();
        }
    }

    /**
     * Posts both timers again with the time kept by pauseTimers. The boutique timer is skipped once
     * the show is reported or nothing remains.
     */
    public void resumeTimers() {
        this.paused = false;
        if (this.adStarted) {
            if (!this.showPending && this.boutiqueRemainingMs > 0) {
                scheduleBoutique(this.boutiqueRemainingMs);
            }
            if (this.nextDelayMs > 0) {
                scheduleNextAd(this.nextDelayMs);
            }
        }
    }

    private AdItem findNextAd() {
        // Moves at least one step, then skips items not in state 2, so it needs one item in state
        // 2 to return.
        this.currentIndex++;
        AdItem adItem = this.ads.get(this.currentIndex % this.ads.size());
        while (adItem.getState() != 2) {
            this.currentIndex++;
            // While skipping, reaching index loadedCount - 3 before the first wrap loads the next
            // batch; with loadedCount 6 that is index 3.
            if (this.currentIndex < this.ads.size() && this.currentIndex == this.loadedCount - 3) {
                loadNextBatch();
            }
            adItem = this.ads.get(this.currentIndex % this.ads.size());
        }
        return adItem;
    }

    // Starts loading up to three more ads.
    private void loadNextBatch() {
        // With loadedCount 0 and five ads, items 0 to 2 start loading and loadedCount ends at 3.
        // The next call loads items 3 and 4 and leaves it at 5, and later calls do nothing.
        if (!this.ads.isEmpty() && this.loadedCount < this.ads.size()) {
            this.loadedCount++;
            int next = this.loadedCount;
            int count = 0;
            for (; next <= this.ads.size() && count < 3; next++, count++) {
                this.loadedCount = next;
                AdItem item = this.ads.get(this.loadedCount - 1);
                log.info("***Get Result:" + this.loadedCount);
                item.load();
            }
        }
    }

    public void scheduleNextAd(long delayMs) {
        log.info("startNextAdDelayed:" + delayMs);
        // Delay and start time are recorded so pauseNextTimer can work out what is left.
        this.nextDelayMs = delayMs;
        this.nextStartTime = System.currentTimeMillis();
        this.nextAdHandler.postDelayed(this.nextAdTask, delayMs);
    }

    public void pauseNextTimer() {
        this.nextAdHandler.removeCallbacks(this.nextAdTask);
        long now = System.currentTimeMillis();
        // A 15000 ms delay paused 6000 ms after posting leaves 9000. A zero start time means it
        // was never posted, so the full show time is used.
        if (this.nextStartTime != 0) {
            this.nextDelayMs -= now - this.nextStartTime;
        } else {
            this.nextDelayMs = this.showSeconds * 1000;
        }
    }

    public void scheduleBoutique(long delayMs) {
        this.boutiqueRemainingMs = delayMs;
        this.boutiqueStartTime = System.currentTimeMillis();
        this.putShowHandler.postDelayed(this.putShowTask, delayMs);
    }

    public void pauseBoutiqueTimer() {
        this.putShowHandler.removeCallbacks(this.putShowTask);
        long now = System.currentTimeMillis();
        // Zero remaining time, before any post or after PutShowTask reported, restores the full
        // boutique time. resumeTimers still skips the timer while showPending is set.
        if (this.boutiqueRemainingMs != 0) {
            this.boutiqueRemainingMs -= now - this.boutiqueStartTime;
        } else {
            this.boutiqueRemainingMs = this.boutiqueSeconds * 1000;
        }
    }

    public Drawable getAssetDrawable(Context context, String filename, boolean isBackground) {
        try {
            // Returns null when the asset cannot be opened, and the constructor and handleClick
            // use that null to choose their path.
            InputStream inputStream = context.getAssets().open(filename);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return new BitmapDrawable(bitmap);
        } catch (IOException e) {
            log.info("Assert" + filename + "Error");
            return null;
        }
    }

    public void postMessage(int what, String data) {
        Message msg = new Message();
        msg.what = what;
        // Callers pass "" for a bare message, and any other text goes in the Bundle under "data".
        // With no caller Handler the message is dropped.
        if (data != "" && data != null) {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            msg.setData(bundle);
        }
        if (this.messageHandler != null) {
            this.messageHandler.sendMessage(msg);
        }
    }

    private boolean containsValue(String list, int value) {
        boolean isContained = false;
        // Entries that are not integers are skipped; "1_3" with value 3 gives true.
        String[] values = list.split("_");
        for (int i = 0; i < values.length; i++) {
            if (isInteger(values[i]) && Integer.parseInt(values[i]) == value) {
                isContained = true;
            }
        }
        return isContained;
    }

    // Selection sort, highest metric first.
    private void sortAdsByMetric() {
        // This pass only logs the metrics before sorting.
        for (int i = 0; i < this.ads.size(); i++) {
            AdItem ai = this.ads.get(i);
            log.debug("i=" + i + "Metric:" + ai.getMetric());
        }
        for (int i = 0; i < this.ads.size() - 1; i++) {
            AdItem tempItem = this.ads.get(i);
            int highestIndex = i;
            int maxMetric = tempItem.getMetric();
            for (int j = i + 1; j < this.ads.size(); j++) {
                AdItem currentItem = this.ads.get(j);
                int currentMetric = currentItem.getMetric();
                // The strict comparison keeps ties in list order: metrics 2, 5, 5 become 5, 5, 2,
                // with the two 5s in their original order.
                if (currentMetric > maxMetric) {
                    maxMetric = currentMetric;
                    highestIndex = j;
                }
            }
            if (highestIndex != i) {
                AdItem tmp = this.ads.get(highestIndex);
                this.ads.set(highestIndex, tempItem);
                this.ads.set(i, tmp);
            }
        }
    }

    static boolean isInteger(String input) {
        try {
            // Any exception, null input included, gives false.
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
