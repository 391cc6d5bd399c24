/*
 * Renders the battery home-screen widget. It reads the current battery broadcast, draws a
 * RingDrawableView into one bitmap sized for portrait and one for landscape, and sends both as a
 * single orientation-aware RemoteViews. onUpdate first makes sure BatteryService is running, then
 * redraws each widget id. onAppWidgetOptionsChanged redraws after a resize. Tapping the widget
 * opens BatteryConfigureActivity for that widget id.
 */
package com.beldaro.battery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

/**
 * Implementation of App Widget functionality.
 */
public class Battery extends AppWidgetProvider {

    public static final String TAG = Battery.class.getName();

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int wid) {
        // Obtain device's battery state
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The registerReceiver call above passes a null receiver, so it registers nothing and just
        // returns the last sticky ACTION_BATTERY_CHANGED intent; these extras come from that
        // snapshot.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Being plugged into any source counts as charging even if the status reports discharging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL ||
                chargePlug != 0;
        // Example: level 57 with scale 200 gives 28.5, which Math.round turns into 29.
        int percentCharged = Math.round(level * 100f / scale);

        // Retrieve the widget dimensions
        Size portraitSize = getWidgetSize(context, appWidgetManager, wid, Configuration.ORIENTATION_PORTRAIT);
        Size landscapeSize = getWidgetSize(context, appWidgetManager, wid, Configuration.ORIENTATION_LANDSCAPE);

        // Only the portrait size is checked. Missing size options read as 0, which stops the
        // update here before anything is sent to the launcher.
        if(portraitSize.width <= 0 || portraitSize.height <= 0) {
            // Do not attempt to update a widget that has not been laid out yet
            return;
        }

        // Define the remote views for the widget
        RemoteViews portraitViews = new RemoteViews(context.getPackageName(), R.layout.battery);
        // Two RemoteViews are built from the same layout so that each orientation can carry its
        // own bitmap.
        RemoteViews landscapeViews = new RemoteViews(context.getPackageName(), R.layout.battery);

        // Create portrait ring drawable
        WidgetPreferences prefs = WidgetPreferences.getPreferences(context, wid);
        // Both drawables share the same per-widget preferences, so they differ only in size.
        RingDrawableView portraitRingDrawable = new RingDrawableView(context, prefs);

        // Update the portrait widget content
        portraitRingDrawable.setDimensions(portraitSize.width, portraitSize.height);
        portraitRingDrawable.setChargingState(percentCharged, isCharging);
        // Size and charge state are applied before updatePaints, and the view is drawn only after
        // that.
        portraitRingDrawable.updatePaints();

        Bitmap portraitWidgetBitmap = loadBitmapFromView(portraitRingDrawable, portraitSize.width, portraitSize.height);
        portraitViews.setImageViewBitmap(R.id.ring_view, portraitWidgetBitmap);

        // Create landscape ring drawable
        RingDrawableView landscapeRingDrawable = new RingDrawableView(context, prefs);

        // Update the landscape widget content
        landscapeRingDrawable.setDimensions(landscapeSize.width, landscapeSize.height);
        landscapeRingDrawable.setChargingState(percentCharged, isCharging);
        landscapeRingDrawable.updatePaints();

        Bitmap landscapeWidgetBitmap = loadBitmapFromView(landscapeRingDrawable, landscapeSize.width, landscapeSize.height);
        landscapeViews.setImageViewBitmap(R.id.ring_view, landscapeWidgetBitmap);

        // Start the configuration activity for this widget when clicked
        Intent configIntent = new Intent(context, BatteryConfigureActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        // Using the widget id as the request code keeps a separate PendingIntent for each widget.
        // FLAG_UPDATE_CURRENT refreshes the id extra when an existing intent is reused.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, wid, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        portraitViews.setOnClickPendingIntent(R.id.battery_container, configPendingIntent);
        landscapeViews.setOnClickPendingIntent(R.id.battery_container, configPendingIntent);

        // Update the widget
        RemoteViews views = new RemoteViews(landscapeViews, portraitViews);
        // The RemoteViews(landscape, portrait) pair built above lets the host switch layouts when
        // the orientation changes, without calling back into this code.
        appWidgetManager.updateAppWidget(wid, views);
    }

    /**
     * Portrait uses the minimum width and maximum height, and landscape uses the maximum width and
     * minimum height. The values are read in dp and returned in pixels. For example, 110dp at a
     * density of 2.625 becomes 288.75px.
     */
    static Size getWidgetSize(Context context, AppWidgetManager appWidgetManager, int wid, int orientation) {
        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(wid);
        int maxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int width;
        int height;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = maxWidth;
            height = minHeight;
        }
        else {
            width = minWidth;
            height = maxHeight;
        }

        return new Size(dipToPixels(context, width), dipToPixels(context, height));
    }

    public static float dipToPixels(@NonNull Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Before Android M the service is always started. From M on, it is started only when the app
     * is exempt from battery optimizations.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                BatteryService.startIfStopped(context);
            }
        } else {
            BatteryService.startIfStopped(context);
        }

        // There may be multiple widgets active, so update all of them
        for(int wid : appWidgetIds) {
            // Each widget is updated inside its own try, so a failure is logged and the remaining
            // ids are still drawn.
            try {
                updateAppWidget(context, appWidgetManager, wid);
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Redraws at the new size, because getWidgetSize reads these same options.
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    public static Bitmap loadBitmapFromView(View v, float width, float height) {
        // Fractional pixel sizes are rounded, so 288.75 becomes 289. The view is laid out to
        // exactly the bitmap's size before it is drawn onto that bitmap's canvas.
        Bitmap b = Bitmap.createBitmap(Math.round(width), Math.round(height), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, Math.round(width), Math.round(height));

        v.draw(c);

        return b;
    }

    @Override
    public void onEnabled(Context context) {}
    @Override
    public void onDisabled(Context context) {}
}
