/*
 * Robolectric tests of the battery widget, judged by the bitmap it draws and the intents it
 * starts. Each test sets a battery state with Device.battery, places widgets with
 * Device.placeWidget, triggers an update, then samples the drawn ring through Device.widgetRing
 * and Device.ringColor. Together the tests cover the size used in each orientation, the ring
 * colours, configuration taps for each widget, widgets that cannot be drawn, resizing, and when
 * BatteryService may start.
 */
package com.beldaro.battery;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give real pixels to sample, and xhdpi fixes 2 px per dp, which every pixel size
 * checked below relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WidgetTest {
    static final int BLUE = 0xFF03A9F4, YELLOW = 0xFFFFFF00, RED = 0xFFF44336, GREEN = 0xFF48EE48;

    private final AppWidgetManager manager = AppWidgetManager.getInstance(Device.app());

    @Test
    public void hostUpdateDrawsEachOrientationAndATapOpensItsConfiguration() {
        Device.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // In dp, portrait is 100 wide by 120 high, so 200 x 240 px.
        int id = Device.placeWidget(100, 150, 80, 120);
        Device.updateWidgets(id);

        // Portrait is min width x max height, at 2 px a dp.
        Bitmap portrait = Device.widgetRing(id);
        assertEquals(200, portrait.getWidth());
        assertEquals(240, portrait.getHeight());
        // At 45% the fill must cover the samples at 8 and 150 but stop before 170, where the track
        // colour shows instead.
        assertEquals(BLUE, Device.ringColor(portrait, 8));
        assertEquals(BLUE, Device.ringColor(portrait, 150));
        assertEquals(Device.app().getColor(R.color.ring_background_black), Device.ringColor(portrait, 170));

        // The rotated view takes the 150 dp max width and the 80 dp min height, so 300 x 160 px.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        Bitmap landscape = Device.widgetRing(id);
        assertEquals(300, landscape.getWidth());
        assertEquals(160, landscape.getHeight());

        shadowOf(manager).getViewFor(id).findViewById(R.id.battery_container).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BatteryConfigureActivity.class.getName(), opened.getComponent().getClassName());
        // A default of -1 makes a missing widget id fail this check.
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void ringColourFollowsBreakpointsAndTheChargingRule() {
        int id = Device.placeWidget(100, 100, 100, 100);
        // 128 of 255 is about 50%, which is blue like 45 of 100, so the level is read against
        // scale. The last three rows are green when charging, full or plugged in, whatever the
        // level.
        int[][] cases = {
                // level, scale, status, plugged, colour
                {20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, YELLOW},
                {5, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0, RED},
                {128, 255, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BLUE},
                {50, 100, BatteryManager.BATTERY_STATUS_CHARGING, 0, GREEN},
                {100, 100, BatteryManager.BATTERY_STATUS_FULL, 0, GREEN},
                {50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB, GREEN},
        };
        for (int[] c : cases) {
            Device.battery(c[0], c[1], c[2], c[3]);
            // Called directly, so each case redraws the one widget before its pixel is read.
            Battery.updateAppWidget(Device.app(), manager, id);
            assertEquals(c[4], Device.ringColor(Device.widgetRing(id), 8));
        }
    }

    @Test
    public void separateWidgetsOpenTheirOwnConfiguration() {
        Device.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        int first = Device.placeWidget(100, 100, 100, 100);
        int second = Device.placeWidget(100, 100, 100, 100);
        Device.updateWidgets(first, second);
        // Android treats PendingIntents as one when their intents differ only in extras and the
        // request code matches, so each tap must still carry its own widget's id.
        for (int id : new int[] {first, second}) {
            shadowOf(manager).getViewFor(id).findViewById(R.id.battery_container).performClick();
            assertEquals(id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void unsizedWidgetIsLeftAloneAndAFailingOneDoesNotStopTheRest() {
        Device.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        int unsized = Device.placeWidget(0, 0, 0, 0);
        // A landscape height of 0 px cannot make a bitmap.
        int failing = Device.placeWidget(100, 100, 0, 100);
        int sized = Device.placeWidget(100, 100, 100, 100);
        // The failing widget sits between the others, so its error must not stop the sized one
        // from being drawn.
        Device.updateWidgets(unsized, failing, sized);
        assertNull(Device.widgetRing(unsized));
        assertNull(Device.widgetRing(failing));
        assertNotNull(Device.widgetRing(sized));
    }

    @Test
    public void resizeRedrawsAtTheNewSize() {
        Device.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        int id = Device.placeWidget(100, 100, 100, 100);
        Device.updateWidgets(id);
        // Portrait becomes 60 dp wide by 150 dp high, so 120 x 300 px.
        manager.updateAppWidgetOptions(id, Device.sizeOptions(60, 200, 70, 150));
        Device.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(Device.app(), Battery.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id)));
        // Delivers the queued broadcast to Battery before the new size is read.
        ShadowLooper.idleMainLooper();
        assertEquals(120, Device.widgetRing(id).getWidth());
        assertEquals(300, Device.widgetRing(id).getHeight());
    }

    @Test
    public void updateStartsTheServiceOnlyWhenExemptFromBatteryOptimisation() {
        int id = Device.placeWidget(0, 0, 0, 0);
        Device.updateWidgets(id);
        // getNextStartedService consumes what it returns, so the later check sees only the start
        // that follows the exemption.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        PowerManager power = Device.app().getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(Device.app().getPackageName(), true);
        Device.updateWidgets(id);
        assertEquals(BatteryService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
