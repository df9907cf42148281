/*
 * Stand-in for Google Analytics v3's Fields (libGoogleAnalyticsServices), which no registry
 * serves. Only the members MTVAnalytics calls: the hit names of custom dimensions and metrics.
 */
package com.google.analytics.tracking.android;

public class Fields {
    public static String customDimension(int index) {
        return "&cd" + index;
    }

    public static String customMetric(int index) {
        return "&cm" + index;
    }
}
