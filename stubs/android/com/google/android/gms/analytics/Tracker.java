/*
 * Stand-in for Google Analytics' Tracker: logs each hit with its screen name and keeps nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private volatile String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.v(TAG, mTrackingId + " " + mScreenName + " " + params);
    }
}
