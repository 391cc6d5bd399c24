/*
 * Checks WidgetPreferences storage and colour lookup through its toString form. Breakpoints appear
 * as colour:percent joined by '~', then a backtick, the charging colour, a backtick, and 1 or 0
 * for the percent sign. stored writes a raw string under the shared preferences file and key that
 * getPreferences reads, so parsing is tested without going through save.
 */
package com.beldaro.battery;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {
    /**
     * Taken once; every unreadable stored string must read back as exactly this.
     */
    private static final String DEFAULTS = WidgetPreferences.getDefault().toString();

    private static String stored(int widgetId, String value) {
        Device.app().getSharedPreferences("BatteryWidgetPreferences" + widgetId, Context.MODE_PRIVATE).edit()
                .putString("preferences:" + widgetId, value).commit();
        return WidgetPreferences.getPreferences(Device.app(), widgetId).toString();
    }

    @Test
    public void eachWidgetGetsBackWhatItSaved() {
        WidgetPreferences prefs = WidgetPreferences.getDefault();
        prefs.addColorBreakpoint(new ColorBreakpoint(0xFF00FF00, 50));
        prefs.chargingColor = 0xFF0000FF;
        prefs.setShowPercentage(false);
        WidgetPreferences.Companion.save(Device.app(), 7, prefs);
        // The added 50 lands between 25 and 100, and the final 0 is the percent sign turned off;
        // widget 8 was never saved, so it reads as the defaults.
        assertEquals("-769226:10~-256:25~-16711936:50~-16537100:100`-16776961`0",
                WidgetPreferences.getPreferences(Device.app(), 7).toString());
        assertEquals(DEFAULTS, WidgetPreferences.getPreferences(Device.app(), 8).toString());
    }

    @Test
    public void storedFormIsReadBackOrGivesTheDefaults() {
        // An empty breakpoint list is accepted and a missing flag reads as 1. A bad breakpoint, a
        // non-integer colour, an extra field or a missing charging colour all give the defaults.
        assertEquals("`-16711936`0", stored(1, "`-16711936`0"));
        assertEquals("-65536:50`-16711936`1", stored(2, "-65536:50`-16711936"));
        assertEquals(DEFAULTS, stored(3, "-65536:50~oops`-16711936`1"));
        assertEquals(DEFAULTS, stored(4, "-65536:50`green`1"));
        assertEquals(DEFAULTS, stored(5, "-65536:50`-16711936`1`1"));
        assertEquals(DEFAULTS, stored(6, "-65536:50"));
    }

    @Test
    public void aPercentTakesTheFirstBreakpointAtOrAboveIt() {
        WidgetPreferences prefs = WidgetPreferences.getDefault();
        prefs.addColorBreakpoint(new ColorBreakpoint(0xFF00FF00, 60));
        // 10 matches its own breakpoint, 11 falls to 25 (YELLOW), and 60 matches the added one.
        assertEquals(WidgetTest.RED, prefs.getColorForPercentage(10));
        assertEquals(WidgetTest.YELLOW, prefs.getColorForPercentage(11));
        assertEquals(0xFF00FF00, prefs.getColorForPercentage(60));
        // Index 3 is the 100% breakpoint after sorting; with it removed, 61 lies above every
        // breakpoint and the test expects BLUE.
        prefs.removeColorBreakpoint(prefs.getColorBreakpoints().get(3));
        assertEquals(WidgetTest.BLUE, prefs.getColorForPercentage(61));
    }

    @Test
    public void colorBreakpointParsesOnlyTwoIntegers() {
        ColorBreakpoint parsed = ColorBreakpoint.fromString("-16776961:50");
        assertEquals(-16776961, parsed.color);
        assertEquals(50, parsed.percentage);
        // null, three parts, a non-integer part and a single part all give null.
        for (String bad : new String[] {null, "1:2:3", "x:50", "50"}) {
            assertNull(ColorBreakpoint.fromString(bad));
        }
    }
}
