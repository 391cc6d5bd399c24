package com.beldaro.battery;

import android.os.BatteryManager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheRingFirstAtTheLayoutsWidth() {
        Device.battery(64, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout layout = activity.findViewById(R.id.app_linear_layout);
        View ring = layout.getChildAt(0);
        assertTrue(ring instanceof RingDrawableView);
        assertEquals(layout.getWidth() - layout.getPaddingStart() - layout.getPaddingEnd(), ring.getWidth());
    }
}
