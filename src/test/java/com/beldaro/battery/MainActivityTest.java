/*
 * Exercises MainActivity on Robolectric. It covers the ring view the activity lays out and redraws
 * from battery broadcasts, the service it starts, and the add-widget button that depends on
 * launcher pin support. It also covers the battery optimisation flow and ConsentHelper's consent
 * callback. start sends a 64% discharging sticky broadcast before building the activity, so a
 * battery state is there as soon as the activity registers for it. Launcher and power behaviour is
 * set through Robolectric shadows, one of them replaced by RefusingLauncher for a single test,
 * before the activity that reads it starts.
 */
package com.beldaro.battery;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);

    private MainActivity start() {
        Device.battery(64, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startsWithTheRingFirstAtTheLayoutsWidth() {
        LinearLayout layout = start().findViewById(R.id.app_linear_layout);
        View ring = layout.getChildAt(0);
        assertTrue(ring instanceof RingDrawableView);
        // The ring is the layout's first child and takes the layout's full width inside its
        // padding.
        assertEquals(layout.getWidth() - layout.getPaddingStart() - layout.getPaddingEnd(), ring.getWidth());
    }

    @Test
    public void ringFollowsTheBatteryAndTheScreenLivesOnlyInTheForeground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The broadcast is sent after the controller is built but before setup, so the activity
        // reads it when created.
        Device.battery(64, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        View ring = ((LinearLayout) controller.setup().get().findViewById(R.id.app_linear_layout)).getChildAt(0);
        Bitmap discharging = Device.draw(ring);
        // At 64% the first breakpoint at or above is 100, BLUE. 300 degrees lies past the filled
        // arc, which ends at 0.64 × 360 = 230.4 degrees, so it shows the black background.
        assertEquals(WidgetTest.BLUE, Device.ringColor(discharging, 8));
        assertEquals(Device.app().getColor(R.color.ring_background_black), Device.ringColor(discharging, 300));

        // A 100% charging broadcast redraws the same view without rebuilding it, with the charging
        // colour around the whole ring.
        Device.battery(100, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Bitmap charging = Device.draw(ring);
        assertEquals(WidgetTest.GREEN, Device.ringColor(charging, 8));
        assertEquals(WidgetTest.GREEN, Device.ringColor(charging, 300));

        assertEquals(BatteryService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Pausing finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void addWidgetAsksTheLauncherToPinItWhereSupported() {
        // Without pin support the button is hidden and the manual instructions show; each check
        // starts a fresh activity.
        assertEquals(View.GONE, visibility(start(), R.id.add_widget_button));
        assertEquals(View.VISIBLE, visibility(start(), R.id.add_widget_manual_instructions));

        // With pin support the instructions hide, and the click starts the configure activity with
        // a widget id extra.
        shadowOf(AppWidgetManager.getInstance(Device.app())).setRequestPinAppWidgetSupported(true);
        MainActivity activity = start();
        assertEquals(View.GONE, visibility(activity, R.id.add_widget_manual_instructions));
        activity.findViewById(R.id.add_widget_button).performClick();
        Intent configure = app.getNextStartedActivity();
        assertEquals(BatteryConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertTrue(configure.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
    }

    /** A launcher that offers pinning, then refuses the request. */
    @Implements(AppWidgetManager.class)
    public static class RefusingLauncher extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected boolean requestPinAppWidget(ComponentName provider, Bundle extras, PendingIntent callback) {
            // false tells the app that the launcher refused the pin request.
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingLauncher.class)
    public void refusedPinShowsThatTheLauncherCannot() {
        shadowOf(AppWidgetManager.getInstance(Device.app())).setRequestPinAppWidgetSupported(true);
        // A refused request starts no activity and shows the launcher_no_widget_support toast.
        start().findViewById(R.id.add_widget_button).performClick();
        assertNull(app.getNextStartedActivity());
        assertEquals(Device.app().getString(R.string.launcher_no_widget_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryOptimisationFlowOpensTheAppsSettingsUnlessExempt() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.battery_optimization_flow));
        // While the app is not exempt from battery optimisation, the flow shows and its button
        // opens this app's details settings.
        activity.findViewById(R.id.disable_optimizations_button).performClick();
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + Device.app().getPackageName()), settings.getData());

        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // so the app must show device_no_settings_support instead.
        app.checkActivities(true);
        activity.findViewById(R.id.disable_optimizations_button).performClick();
        assertEquals(Device.app().getString(R.string.device_no_settings_support), ShadowToast.getTextOfLatestToast());

        // Once the package ignores optimisations, a new activity hides the flow.
        shadowOf(Device.app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(Device.app().getPackageName(), true);
        assertEquals(View.GONE, visibility(start(), R.id.battery_optimization_flow));
    }

    @Test
    public void adsStartOnlyOnceConsentAllowsThem() {
        // The channel is created first so that its deletion can be seen.
        notifications.createNotificationChannel(new NotificationChannel("offline_notification_channel", "old", NotificationManager.IMPORTANCE_LOW));
        Device.battery(64, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        AtomicInteger approvals = new AtomicInteger();
        // The callback returns Unit because ConsentHelper takes a Kotlin function; nothing happens
        // until the main looper runs.
        new ConsentHelper(controller.get()).requestConsentInfo(() -> { approvals.incrementAndGet(); return Unit.INSTANCE; });
        assertNotNull(notifications.getNotificationChannel("offline_notification_channel"));
        assertEquals(0, approvals.get());

        // Idling delivers the consent result, which deletes the old channel and runs the callback
        // once.
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotificationChannel("offline_notification_channel"));
        assertEquals(1, approvals.get());

        // Consent stored earlier allows ads at once, and still only once.
        new ConsentHelper(controller.get()).requestConsentInfo(() -> { approvals.incrementAndGet(); return Unit.INSTANCE; });
        // This time the callback runs before any idling, and idling must not run it again.
        assertEquals(2, approvals.get());
        ShadowLooper.idleMainLooper();
        assertEquals(2, approvals.get());
    }
}
