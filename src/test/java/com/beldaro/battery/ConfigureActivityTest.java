/*
 * Drives BatteryConfigureActivity through its preview, colour pickers, breakpoint editor dialog,
 * reset button and toolbar save and cancel. Each test checks both the shown rows and the
 * activity's widgetPreferences. Helpers take the newest dialog through ShadowDialog, pick a swatch
 * by content description, press dialog buttons and then idle the main looper, and sample the
 * preview ring's colour at 8 degrees. percents puts the rows and the stored breakpoints into one
 * string, so a single assertion shows they agree and stay in the same order. The defaults are
 * breakpoints at 10% RED, 25% YELLOW and 100%, with GREEN for charging.
 */
package com.beldaro.battery;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigureActivityTest {
    /**
     * The swatch hexes #9C27B0 and #009688 with a full alpha byte, so picked colours can be
     * compared to view backgrounds and drawn pixels.
     */
    private static final int PURPLE = 0xFF9C27B0, TEAL = 0xFF009688;

    private BatteryConfigureActivity open(int widgetId) {
        // The intent carries the widget id the activity edits; setup runs the lifecycle through
        // resume, so views are laid out before they are drawn.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(BatteryConfigureActivity.class, intent).setup().get();
    }

    private static int previewColor(BatteryConfigureActivity activity) {
        // rdv is drawn at its laid-out size and sampled at 8 degrees, which is inside the filled
        // arc for any percentage above about 2.2%.
        return Device.ringColor(Device.draw(activity.rdv), 8);
    }

    private static int color(View view) {
        // Colours are shown as ColorDrawable backgrounds; any other background would fail the
        // cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static ViewGroup rows(Activity activity) {
        return activity.findViewById(R.id.configure_breakpoint_layout);
    }

    private static String percents(BatteryConfigureActivity activity) {
        // Row percentage texts, a slash, then the stored percentages, e.g. "10% 25% 100% / 10 25
        // 100" for the defaults.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            shown.append(((TextView) rows(activity).getChildAt(i).findViewById(R.id.cbv_percentage)).getText()).append(' ');
        }
        shown.append('/');
        for (ColorBreakpoint breakpoint : activity.widgetPreferences.getColorBreakpoints()) {
            shown.append(' ').append(breakpoint.percentage);
        }
        return shown.toString();
    }

    /** Chooses a swatch in the colour picker that is open, and gives the hex of the first one. */
    private static String pick(String hex) {
        // The picker is taken as the latest dialog, so this must run while the picker is open.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> swatches = new ArrayList<>();
        // findViewsWithText matches content descriptions containing hex, and the first such swatch
        // is clicked.
        picker.findViewsWithText(swatches, hex, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        ArrayList<View> all = new ArrayList<>();
        // After the click, the first view whose description contains '#' is read; tests compare
        // its hex to a fixed value.
        picker.findViewsWithText(all, "#", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return all.get(0).getContentDescription().toString();
    }

    /**
     * Runs a toolbar menu item as if it were chosen, which is how save and cancel are reached.
     */
    private static void menu(Activity activity, int item) {
        ((MaterialToolbar) activity.findViewById(R.id.configure_toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static View row(Activity activity, int index, int view) {
        // index is the row's position, and rows follow the sorted breakpoint order.
        return rows(activity).getChildAt(index).findViewById(view);
    }

    private static Dialog editor() {
        return ShadowDialog.getLatestDialog();
    }

    private static void button(int which) {
        ((AlertDialog) editor()).getButton(which).performClick();
        // Idling lets work posted by the button update the rows before assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void previewFollowsTheFakeSliderAndChargingCheckbox() {
        BatteryConfigureActivity activity = open(1);
        ((SeekBar) activity.findViewById(R.id.fakePercentSlider)).setProgress(20);
        // With the slider at 20 the first breakpoint at or above is 25, so YELLOW; once charging
        // is checked, the preview uses the charging colour.
        assertEquals(WidgetTest.YELLOW, previewColor(activity));
        ((CheckBox) activity.findViewById(R.id.fakeChargingStateCheckbox)).setChecked(true);
        assertEquals(WidgetTest.GREEN, previewColor(activity));
    }

    @Test
    public void chargingColourComesFromThePicker() {
        BatteryConfigureActivity activity = open(1);
        ((CheckBox) activity.findViewById(R.id.fakeChargingStateCheckbox)).setChecked(true);
        View block = activity.findViewById(R.id.cbv_charging_color);
        // The charging block opens a picker titled "Charging color"; the pick shows at once on the
        // block and, with charging checked, in the preview.
        block.performClick();
        assertEquals("Charging color", ((TextView) editor().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals("#48EE48", pick("#3F51B5"));
        assertEquals(0xFF3F51B5, color(block));
        assertEquals(0xFF3F51B5, previewColor(activity));
    }

    @Test
    public void addedBreakpointJoinsInOrderOnSaveAndNotOnCancel() {
        BatteryConfigureActivity activity = open(1);
        // Add opens the editor at 75%, and its label follows the seek bar.
        activity.findViewById(R.id.button_add_cbv).performClick();
        TextView label = editor().findViewById(R.id.cbe_percent_label);
        assertEquals(activity.getString(R.string.percent_falls_below, 75), label.getText().toString());
        ((SeekBar) editor().findViewById(R.id.cbe_percent_seekbar)).setProgress(50);
        assertEquals(activity.getString(R.string.percent_falls_below, 50), label.getText().toString());
        Dialog dialog = editor();
        // The editor's colour button opens a picker whose choice lands on the editor's colour
        // block.
        dialog.findViewById(R.id.cbe_color_button).performClick();
        assertEquals("#03A9F4", pick("#9C27B0"));
        assertEquals(PURPLE, color(dialog.findViewById(R.id.cbe_color_block)));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Saving inserts 50 between 25 and 100 in both rows and preferences, and row 2 carries the
        // picked colour.
        assertEquals("10% 25% 50% 100% / 10 25 50 100", percents(activity));
        assertEquals(PURPLE, color(rows(activity).getChildAt(2).findViewById(R.id.cbv_color)));

        activity.findViewById(R.id.button_add_cbv).performClick();
        // Cancelling a new breakpoint adds nothing.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, activity.widgetPreferences.getColorBreakpoints().size());
    }

    @Test
    public void rowsEditTheirPercentAndColourOrRemoveTheirBreakpoint() {
        BatteryConfigureActivity activity = open(1);
        // Editing row 0 from 10 to 60 re-sorts the rows, so 25 becomes row 0 and 60 row 1.
        row(activity, 0, R.id.cbv_percentage).performClick();
        ((SeekBar) editor().findViewById(R.id.cbe_percent_seekbar)).setProgress(60);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("25% 60% 100% / 25 60 100", percents(activity));

        row(activity, 0, R.id.cbv_percentage).performClick();
        ((SeekBar) editor().findViewById(R.id.cbe_percent_seekbar)).setProgress(90);
        // Cancelling keeps the old percentage even though the seek bar moved to 90.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("25% 60% 100% / 25 60 100", percents(activity));

        // Row 1 is the 60% breakpoint, and a 50% preview falls to it, so the preview turns TEAL.
        row(activity, 1, R.id.cbv_color).performClick();
        assertEquals("#F44336", pick("#009688"));
        assertEquals(TEAL, color(row(activity, 1, R.id.cbv_color)));
        ((SeekBar) activity.findViewById(R.id.fakePercentSlider)).setProgress(50);
        assertEquals(TEAL, previewColor(activity));

        // Closing row 0 removes 25 from both the rows and the preferences.
        row(activity, 0, R.id.cbv_close).performClick();
        assertEquals("60% 100% / 60 100", percents(activity));
    }

    @Test
    public void percentSignCheckboxStartsFromTheStoredValueAndRedrawsThePreview() {
        // Widget 3 is stored with the percent sign off before opening, so the checkbox must start
        // from storage, not from the defaults.
        WidgetPreferences stored = WidgetPreferences.getDefault();
        stored.setShowPercentage(false);
        WidgetPreferences.Companion.save(Device.app(), 3, stored);
        BatteryConfigureActivity activity = open(3);
        CheckBox box = activity.findViewById(R.id.show_percent_sign_checkbox);
        assertFalse(box.isChecked());
        Bitmap withoutSign = Device.draw(activity.rdv);
        box.setChecked(true);
        assertTrue(activity.widgetPreferences.getShowPercentage());
        // The preview after checking must differ in some pixel from the one drawn without the
        // sign.
        assertFalse(withoutSign.sameAs(Device.draw(activity.rdv)));
    }

    @Test
    public void resetBringsBackTheDefaultBreakpointsAndChargingColour() {
        BatteryConfigureActivity activity = open(1);
        activity.findViewById(R.id.cbv_charging_color).performClick();
        pick("#3F51B5");
        row(activity, 0, R.id.cbv_close).performClick();
        row(activity, 0, R.id.cbv_color).performClick();
        pick("#9C27B0");

        // After the charging colour changes, 10 is removed and 25 recoloured, reset must restore
        // the three default breakpoints, their colours and GREEN for charging.
        activity.findViewById(R.id.button_reset_defaults).performClick();
        assertEquals("10% 25% 100% / 10 25 100", percents(activity));
        assertEquals(WidgetTest.RED, color(row(activity, 0, R.id.cbv_color)));
        assertEquals(WidgetTest.YELLOW, color(row(activity, 1, R.id.cbv_color)));
        assertEquals(WidgetTest.GREEN, color(activity.findViewById(R.id.cbv_charging_color)));
        ((CheckBox) activity.findViewById(R.id.fakeChargingStateCheckbox)).setChecked(true);
        assertEquals(WidgetTest.GREEN, previewColor(activity));
    }

    @Test
    public void saveStoresAndRedrawsTheWidgetWhileCancelAndBackStoreNothing() {
        // The widget is drawn at 45%; row 2 is the 100% breakpoint, the first at or above 45, so
        // its colour decides the widget ring.
        Device.battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        int id = Device.placeWidget(100, 100, 100, 100);
        Device.updateWidgets(id);
        BatteryConfigureActivity activity = open(id);
        row(activity, 2, R.id.cbv_color).performClick();
        pick("#9C27B0");
        // Save shows a toast, returns RESULT_OK with the id, finishes the activity and redraws the
        // widget in PURPLE.
        menu(activity, R.id.configure_menu_save);
        assertEquals(activity.getString(R.string.configuration_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertEquals(PURPLE, Device.ringColor(Device.widgetRing(id), 8));

        // Each pass reopens the same widget, picks TEAL and leaves by cancel or by back; both must
        // return RESULT_CANCELED with the id and leave PURPLE stored.
        for (boolean back : new boolean[] {false, true}) {
            activity = open(id);
            row(activity, 2, R.id.cbv_color).performClick();
            pick("#009688");
            if (back) activity.getOnBackPressedDispatcher().onBackPressed(); else menu(activity, R.id.configure_menu_cancel);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(activity.isFinishing());
            assertEquals(PURPLE, WidgetPreferences.getPreferences(Device.app(), id).getColorForPercentage(45));
        }
    }
}
