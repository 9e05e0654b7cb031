/*
 * Checks whether four permissions are granted: external storage write, internet, phone state and
 * network state.
 */
package cn.tordenix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionChecker {
    
	/**
	 * Every permission is checked even after one is denied, so the log names each missing
	 * permission. It returns true only if none of the four is denied.
	 */
	public static boolean hasRequiredPermissions(Context context) {
        boolean bSuccess = true;

        // checkCallingOrSelfPermission grants the permission if either the calling process or this
        // app holds it.
        if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) 
        {
        	bSuccess = false;
        	Log.e("TordenixSDK", "Lack of android.permission.WRITE_EXTERNAL_STORAGE permissions!");
        }
        if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.INTERNET")) 
        {
        	bSuccess = false;
        	Log.e("TordenixSDK", "Lack of android.permission.INTERNET permissions!");
        }
        if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")) 
        {
        	bSuccess = false;
        	Log.e("TordenixSDK", "Lack of android.permission.READ_PHONE_STATE permission!");
        }
        if (PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")) 
        {
        	bSuccess = false;
        	Log.e("TordenixSDK", "Lack of android.permission.ACCESS_NETWORK_STATE permission!");
        }

        return bSuccess;
    }

}
