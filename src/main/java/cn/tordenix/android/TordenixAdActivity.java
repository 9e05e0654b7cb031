/*
 * Single activity that chooses its content from intent extras, checked in order. WebUrl opens an
 * ad JSON in an AdBrowserView with toolbar buttons, and NOTID shows a continue or cancel download
 * dialog. HideNOTID removes a download task and its notification, and Wall shows a BoutiqueLayout
 * app wall. With no usable extra the activity finishes. The public static flags are shared by
 * every instance and outlive any one activity.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

public class TordenixAdActivity extends Activity {

	static Logger logger = new Logger(TordenixAdActivity.class.getSimpleName());
	private String strUrl;
	BoutiqueWebLauncher webLauncher;
	final Activity activity = this;

	public static boolean backPressed = false;
	public static boolean postClicked = false;
	public static boolean pageLoaded = false;
	int notificationId = -1;
	String currentUrl;

	private int backButtonId = 1;
	private int previousButtonId = 2;
	private int forwardButtonId = 3;
	private int refreshButtonId = 4;
	private int cancelButtonId = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		if (intent != null) {
			String webUrl = intent.getStringExtra("WebUrl");
			if (webUrl != null) {
				logger.info("***Loading In WebView:" + webUrl);
				// Each branch returns once it has set up content, so an earlier extra wins when
				// several are present.
				loadAdJson(webUrl);
				return;
			}

			String strno = intent.getStringExtra("NOTID");
			if (strno != null && isInteger(strno)) {
				logger.info("***通知ID:" + strno);
				notificationId = Integer.parseInt(strno);
				showDownloadDialog();
				return;
			}

			String strhideno = intent.getStringExtra("HideNOTID");
			if (strhideno != null) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				if (isInteger(strhideno)) {
					int id = Integer.parseInt(strhideno);
					webLauncher = BoutiqueWebLauncher.getInstance();
					webLauncher.removeTask(id);
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(id);
				}
				finish();
			}

			String url = intent.getStringExtra("Wall");
			if (url != null) {
				strUrl = url;
				logger.info("***Loading In WebView:" + strUrl);
				loadWall();
				return;
			}
		}
		finish();

	}

	/**
	 * All eight keys are read with getString or getInt, which throw when a key is missing or of
	 * the wrong type, so any incomplete JSON finishes the activity.
	 */
	public void loadAdJson(String strJson) {

		String adTid = null;
		String clickPi = null;
		int isPost = 0;
		int clickTime = 0;
		String postId = null;
		int postTime = 0;
		int type = 0;
		String url = null;
		try {
			JSONObject json = new JSONObject(strJson);
			postId = json.getString("Code");
			isPost = json.getInt("IsPost");
			url = json.getString("Url");
			adTid = json.getString("AdTID");
			clickPi = json.getString("ClickPI");
			clickTime = json.getInt("ClickTime");
			postTime = json.getInt("PostTime");
			type = json.getInt("Type");
			currentUrl = url;
		} catch (JSONException e) {
			logger.debug("Json Error:" + e.toString());
			finish();
			return;
		}

		logger.debug("IsPost:" + isPost + "g_bPostClick:" + postClicked);
		// A click post is scheduled only while the shared postClicked flag is false. PostTime is
		// in seconds, so a value of 3 delays the task by 3000 ms.
		if (isPost == 1 && !postClicked) {
			PostClickTask postClickTask = new PostClickTask(this, type, postId, adTid,
					clickPi, clickTime + "");
			Handler handler = new Handler();
			handler.postDelayed(postClickTask, postTime * 1000);
		}

		contentView = new AdBrowserView(this, url);

		// requestWindowFeature must come before setContentView, as Android rejects window features
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(contentView);

		contentView.setCallback(new BrowserCallback(this));

		// Each toolbar button is found by the fixed ids declared above and given a listener that
		// holds this activity.
		ImageButton back = findViewById(backButtonId);
		back.setOnClickListener(new BackButtonListener(this));

		ImageButton previous = findViewById(previousButtonId);
		previous.setOnClickListener(new PreviousButtonListener(this));

		ImageButton forward = findViewById(forwardButtonId);
		forward.setOnClickListener(new ForwardButtonListener(this));

		ImageButton refresh = findViewById(refreshButtonId);
		refresh.setOnClickListener(new RefreshButtonListener(this));

		ImageButton cancel = findViewById(cancelButtonId);
		cancel.setOnClickListener(new CancelButtonListener(this));

	}

	public AdBrowserView contentView;

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the activity outright rather than stepping back through browser history, and
		// records this in the shared backPressed flag.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showDownloadDialog() {

		webLauncher = BoutiqueWebLauncher.getInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		logger.info("setDialogActivity");
		new AlertDialog.Builder(this).setTitle("提示").setMessage("是否退出下载?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("继续下载", new ContinueDownloadListener(this))
				.setNegativeButton("取消下载", new CancelDownloadListener(this)).show();

	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public void loadWall() {
		Handler handler = new WallHandler(this);

		BoutiqueLayout boutiqueLayout = new BoutiqueLayout(this, this.strUrl, handler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(boutiqueLayout);
	}

	/**
	 * Any parse failure, including null or text such as 12a, yields false; callers parse the
	 * string again after this check.
	 */
	boolean isInteger(String input) {
		try {
			Integer.parseInt(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
