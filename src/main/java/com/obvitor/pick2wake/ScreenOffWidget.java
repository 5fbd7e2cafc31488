/*
 * Home-screen widget provider that makes every placed widget open ScreenOffUnlockActivity when
 * tapped; onUpdate applies this to each widget id, and the enable and disable hooks do nothing.
 */
package com.obvitor.pick2wake;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ScreenOffWidget extends AppWidgetProvider {

    /**
     * Every widget gets an equal PendingIntent (same activity, request code 0), which Android
     * treats as one shared intent; taps on the screen_off_widget view fire it.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        PendingIntent screenOffIntent = PendingIntent
                .getActivity(context,
                        0,
                        new Intent(context, ScreenOffUnlockActivity.class),
                        0);

        RemoteViews widgetView =
                new RemoteViews(
                        context.getPackageName(),
                        R.layout.screen_off_widget
                );

        widgetView.setOnClickPendingIntent(R.id.screen_off_widget, screenOffIntent);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
