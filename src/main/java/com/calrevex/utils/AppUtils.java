/*
 * Finds the app's VpnChatApp object for any Context: null gives null, the application itself is
 * returned as is, Services and Activities use getApplication(), and any other context uses
 * getApplicationContext() before the cast.
 */
package com.calrevex.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.calrevex.VpnChatApp;

public class AppUtils {
	private static final String TAG = AppUtils.class.getSimpleName();

	public static VpnChatApp getAppMain(Context context) {
		VpnChatApp app;
		if (context == null) {
			app = null;
		} else if (context instanceof VpnChatApp) {
			app = (VpnChatApp) context;
		} else if (context instanceof Service) {
			app = (VpnChatApp) ((Service) context).getApplication();
		} else if (context instanceof Activity) {
			app = (VpnChatApp) ((Activity) context).getApplication();
		} else {
			// A ClassCastException is thrown here if the application object is not a VpnChatApp.
			app = (VpnChatApp) context.getApplicationContext();
		}
		return app;
	}
}
