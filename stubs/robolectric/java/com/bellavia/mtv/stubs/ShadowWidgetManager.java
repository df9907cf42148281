// Stands in for the home screen's widget host where Robolectric's AppWidgetManager shadow stops short:
// an update by the provider's ComponentName (AppWidgetManager.updateAppWidget(ComponentName,
// RemoteViews)) reaches every placed widget of that provider, as the system's widget service does.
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
