/*
 * Stand-in for Flurry's FlurryAgent: a plain stand-in (the served Flurry lacks these methods) that
 * logs the calls with android.util.Log and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.v(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.v(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void onPageView() {
        Log.v(TAG, "onPageView");
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.v(TAG, "onEvent " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.e(TAG, errorId + ": " + message, exception);
    }
}
