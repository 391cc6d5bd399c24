/*
 * Plays the system and the widget host for the tests. It sends sticky battery broadcasts, binds
 * Battery widget ids with size options, sends the host's update broadcast and reads the bitmap a
 * widget's ring view shows. It also draws any laid-out view and samples a ring's colour at an
 * angle. Each broadcast method idles the main looper before returning, so receivers have run by
 * the time a test asserts. For a given id, placeWidget must come before updateWidgets and
 * widgetRing.
 */
package com.beldaro.battery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The device's and the widget host's part, which Android plays on a phone. */
final class Device {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the sticky battery broadcast, as the battery service does. */
    static void battery(int level, int scale, int status, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // A sticky broadcast also reaches receivers registered later, which get the latest battery
        // state when they register.
        app().sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ids start at 1 and rise by one for each placed widget.
     */
    private static int lastWidgetId;

    /** Binds a new Battery widget id with its size options in dp, as a widget host does. */
    static int placeWidget(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        int id = ++lastWidgetId;
        // Binds the id to the Battery provider together with these options.
        AppWidgetManager.getInstance(app()).bindAppWidgetIdIfAllowed(id, new ComponentName(app(), Battery.class),
                sizeOptions(minWidth, maxWidth, minHeight, maxHeight));
        return id;
    }

    static Bundle sizeOptions(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        return options;
    }

    /** The host's update broadcast to Battery. */
    static void updateWidgets(int... ids) {
        // The intent is explicit to Battery, so only that receiver handles it.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), Battery.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        ShadowLooper.idleMainLooper();
    }

    /** The bitmap on the widget's ring view as the host shows it, or null when it has none. */
    static Bitmap widgetRing(int id) {
        // The shadow AppWidgetManager gives the view it holds for the id, or null if it holds
        // none.
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        ImageView ring = widget == null ? null : widget.findViewById(R.id.ring_view);
        // A ring drawable other than a BitmapDrawable would fail the cast.
        return ring == null || ring.getDrawable() == null ? null : ((BitmapDrawable) ring.getDrawable()).getBitmap();
    }

    static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so the view must be laid out with a non-zero
        // size first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The colour of a ring drawn no taller than wide, in the middle of its stroke, at the given
     * angle clockwise from 12 o'clock.
     */
    static int ringColor(Bitmap ring, double degrees) {
        // side is the shorter edge, and the ring is centred horizontally in the top square, so y
        // is measured from side/2. For a 100 by 100 bitmap, radius = 50 - 100*18/156.75/2 ≈ 44.26,
        // and at 8 degrees the pixel read is (int)(50 + 44.26·sin 8°), (int)(50 - 44.26·cos 8°) =
        // (56, 6).
        float side = Math.min(ring.getWidth(), ring.getHeight());
        float radius = side / 2 - side * 18 / 156.75f / 2;
        double angle = Math.toRadians(degrees);
        return ring.getPixel((int) (ring.getWidth() / 2f + radius * Math.sin(angle)),
                (int) (side / 2 - radius * Math.cos(angle)));
    }
}
