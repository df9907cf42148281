/*
 * Stand-in for Google Analytics v3's EasyTracker (libGoogleAnalyticsServices), which no registry
 * serves. Only the members MTVAnalytics calls. A hit is not sent anywhere: it is written to the
 * log under the tag "EasyTracker", one line per hit.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /**
     * Hits only go to the log here, where the library's EasyTracker dispatches them to Google
     * Analytics.
     */
    public void send(Map<String, String> params) {
        Log.i("EasyTracker", new TreeMap<String, String>(params).toString());
    }
}
