/*
 * Checks on Robolectric that BatteryService starts at most once while it runs and shows its
 * foreground notification. It also checks that the service redraws every placed widget on battery
 * and power broadcasts until it is destroyed. Each test builds the service itself with
 * Robolectric.buildService, because the shadow application only records a started-service intent,
 * which getNextStartedService reads back. updatedIds clears the recorded broadcasts, sends one
 * action, runs the main looper and returns the sorted widget ids of the update broadcast that
 * action caused, so each check sees only its own broadcast.
 */
package com.beldaro.battery;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryServiceTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void startsOnceInTheForegroundAndAgainAfterDestroy() {
        // The first call records a start intent, which is then used to build and start the service
        // so that it counts as running.
        BatteryService.startIfStopped(Device.app());
        Intent start = app.getNextStartedService();
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class, start).create().startCommand(0, 1);
        // A second call while the service is created and started must record nothing.
        BatteryService.startIfStopped(Device.app());
        assertNull(app.getNextStartedService());

        assertNotNull(Device.app().getSystemService(NotificationManager.class)
                .getNotificationChannel(BatteryService.PERSISTENT_NOTIFICATION_CHANNEL));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Device.app().getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Device.app().getString(R.string.notification_message), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification_ring, notification.getSmallIcon().getResId());
        assertEquals(Device.app().getColor(R.color.ring_blue), notification.color);
        // The shadow PendingIntent keeps the intent it was made from, so the tap is checked to
        // open this app's notification settings.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", tap.getAction());
        assertEquals(Device.app().getPackageName(), tap.getStringExtra("android.provider.extra.APP_PACKAGE"));

        service.destroy();
        // Destroying must also leave the foreground state, and after that a new start is recorded
        // again.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        BatteryService.startIfStopped(Device.app());
        assertNotNull(app.getNextStartedService());
    }

    @Test
    public void batteryAndPowerBroadcastsRedrawEveryWidgetUntilDestroyed() {
        // At 45% discharging, both widgets are placed at 100 by 100 dp and drawn once before the
        // service starts.
        Device.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        int first = Device.placeWidget(100, 100, 100, 100);
        int second = Device.placeWidget(100, 100, 100, 100);
        Device.updateWidgets(first, second);
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);

        // At 5% the first breakpoint at or above is the default 10% one, so the ring turns RED;
        // the sampled 8 degrees lies below 5% of 360, which is 18 degrees.
        Device.battery(5, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(WidgetTest.RED, Device.ringColor(Device.widgetRing(first), 8));
        assertEquals(WidgetTest.RED, Device.ringColor(Device.widgetRing(second), 8));

        // Each power action must cause one update broadcast naming both ids.
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED}) {
            assertArrayEquals(new int[] {first, second}, updatedIds(action));
        }
        service.destroy();
        // After destroy no update broadcast follows a power action.
        assertNull(updatedIds(Intent.ACTION_POWER_CONNECTED));
    }

    /** Sends the action and gives the widget ids of the update broadcast it caused, if any. */
    private int[] updatedIds(String action) {
        // Clearing first keeps broadcasts from earlier steps, including earlier updates, out of
        // the result.
        app.clearBroadcastIntents();
        Device.app().sendBroadcast(new Intent(action));
        // Receivers only run once the main looper is idled.
        ShadowLooper.idleMainLooper();
        // peek sorts each id array in place before findFirst, so order doesn't matter; null means
        // no update broadcast was sent.
        return app.getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))
                .map(i -> i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
                .peek(Arrays::sort).findFirst().orElse(null);
    }
}
