// Stands in for the part of the app-widget service that Robolectric's ShadowAppWidgetManager lacks:
// AppWidgetManager.updateAppWidget(ComponentName, RemoteViews), with which a provider updates every
// widget of its own that is placed on the home screen.
package com.bellavia.mtv.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
