/*
 * Stores a boutique configuration for an Activity and, when opened, hands the stored URL and an
 * app name to the shared BoutiqueWebLauncher instance.
 */
package cn.tordenix.android;

import android.app.Activity;
import android.content.Context;

public class BoutiqueLauncher {
	
	private static Logger logger = new Logger(BoutiqueLauncher.class.getSimpleName());
	
	private int type = 0;
	private String name;
	private String url;
	
	private Activity activity;
	
	private boolean loadingEnabled = true;
	private boolean ready = true; 
	
	private BoutiqueWebLauncher launcher = null;
	
	public BoutiqueLauncher(Context context){
		// The cast throws ClassCastException if the given Context is not an Activity.
		this.activity = (Activity) context;
	}
	
	public int getType(){
		return type;
	}
	
	/**
	 * Call this before openBoutique, because openBoutique launches with the url stored here; type
	 * is kept only for getType.
	 */
	public void setConfig(int type, String url, String name){
		logger.log("strUrl:"+url);
		this.type = type;
		this.name = name;
		this.url = url;
	}
	
	public void openBoutique(String downloadUrl, String appName){
		launcher = BoutiqueWebLauncher.getInstance();
		launcher.launch(activity, 0, url, true, true, false, appName);
	}
	
}
