/*
 * Configures a battery home-screen widget before it is placed. A preview ring follows a fake
 * percentage slider and charging checkbox. Edits to the charging color, the color breakpoints and
 * the percent-sign option go into one WidgetPreferences object that the preview shares. The widget
 * id comes from the launching intent, and the result is set to cancelled up front. Only the
 * toolbar save action stores the preferences, refreshes the widget and returns RESULT_OK.
 * renderColorBreakpoints rebuilds the breakpoint rows from the preferences after each change to
 * their set or order, and ads load only after the consent request calls back.
 */
package com.beldaro.battery

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.dhaval2404.colorpicker.ColorPickerDialog
import com.github.dhaval2404.colorpicker.model.ColorShape
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class BatteryConfigureActivity : AppCompatActivity() {
    companion object {
        /**
         * Used as the log tag when an interstitial ad fails to load.
         */
        val TAG = BatteryConfigureActivity::class.java.getName()
    }

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id extra.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Assigned in onCreate before any listener that touches it is registered, so the lateinit read
     * in those callbacks is always initialised.
     */
    lateinit var rdv: RingDrawableView
    /**
     * Edited in place by every control on this screen; it is written to storage only in
     * saveAndQuit.
     */
    lateinit var widgetPreferences: WidgetPreferences

    /**
     * Null until a load succeeds, and set back to null once the ad is shown or the load fails, so
     * each loaded ad is shown at most once.
     */
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_configure)
        rdv = RDVUtil.addRingDrawable(this, findViewById(R.id.configure_test_area_layout))

        val percentSeekBar = findViewById<SeekBar>(R.id.fakePercentSlider)
        val chargingCheckbox = findViewById<CheckBox>(R.id.fakeChargingStateCheckbox)

        percentSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The slider value and the checkbox's current state are passed together, so either
                // control alone can refresh the whole preview state.
                rdv.setChargingState(progress, chargingCheckbox.isChecked)
                rdv.updatePaints()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        chargingCheckbox.setOnCheckedChangeListener({ _, isChecked ->
            rdv.setChargingState(percentSeekBar.progress, isChecked)
            rdv.updatePaints()
        })

        // Syncs the preview with the controls' starting values, because the listeners fire only on
        // later changes.
        rdv.setChargingState(percentSeekBar.progress, chargingCheckbox.isChecked)
        rdv.updatePaints()


        // Find the widget id from the intent.
        val extras = intent.extras
        // With no extras the id stays invalid, and the preferences below are looked up with that
        // value.
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        widgetPreferences = WidgetPreferences.getPreferences(this, appWidgetId)
        // The preview keeps a reference to the same object, so edits made through
        // widgetPreferences show up on the next updatePaints call.
        rdv.widgetPreferences = widgetPreferences

        renderColorBreakpoints()


        val chargingColorBlock = findViewById<View>(R.id.cbv_charging_color)
        chargingColorBlock.setBackgroundColor(widgetPreferences.chargingColor)
        chargingColorBlock.setOnClickListener {

            // Updates the preview ring
            var colorPickerListener = { color: Int ->
                widgetPreferences.chargingColor = color
                chargingColorBlock.setBackgroundColor(widgetPreferences.chargingColor)
                rdv.updatePaints()
            }

            // The mask keeps only the low 24 bits, so for example 0xFF00FF00 becomes 0x00FF00 and
            // formats as "#00FF00", which the picker takes as its starting color.
            ColorPickerDialog
                .Builder(this)
                .setTitle("Charging color")
                .setColorShape(ColorShape.SQAURE)
                .setDefaultColor(
                    //Converting the Preference Color to a #RRGGBB string without the
                    //alpha value.
                    String.format("#%06X", (0xFFFFFF and widgetPreferences.chargingColor))
                )
                .setColorListener { color: Int, _ -> colorPickerListener(color) }
                .show()

        }

        val addNewColorBreakpointButton = findViewById<View>(R.id.button_add_cbv)
        addNewColorBreakpointButton.setOnClickListener {
            // Inflated with no parent, because the dialog's setView supplies the container.
            val editorView = layoutInflater.inflate(R.layout.color_breakpoint_editor, null)
            // A draft breakpoint at 75% in ring_blue; it joins the preferences only if Save is
            // pressed, so Cancel just drops it.
            val colorBreakpoint = ColorBreakpoint(ContextCompat.getColor(this, R.color.ring_blue), 75)

            val percentLabel = editorView.findViewById<TextView>(R.id.cbe_percent_label)
            percentLabel.setText(getString(R.string.percent_falls_below, colorBreakpoint.percentage))

            val percentSeekBar = editorView.findViewById<SeekBar>(R.id.cbe_percent_seekbar)
            percentSeekBar.setProgress(colorBreakpoint.percentage)
            percentSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Writes into the draft only; nothing reaches the preferences or the preview
                    // until the dialog is saved.
                    colorBreakpoint.percentage = progress
                    percentLabel.setText(
                        getString(
                            R.string.percent_falls_below,
                            colorBreakpoint.percentage
                        )
                    )

                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

            val colorBlock = editorView.findViewById<View>(R.id.cbe_color_block)
            colorBlock.setBackgroundColor(colorBreakpoint.color)

            // One handler is shared by the color block and the color button, so both open the same
            // picker for the same draft.
            var openColorPickerHandler = View.OnClickListener {
                var colorPickerListener = { color : Int, colorHex : String ->
                    colorBreakpoint.color = color
                    colorBlock.setBackgroundColor(colorBreakpoint.color)
                }
                ColorPickerDialog
                    .Builder(this)
                    .setTitle("Color for ${colorBreakpoint.percentage}%")
                    .setColorShape(ColorShape.SQAURE)
                    .setDefaultColor(
                        //Converting the Preference Color to a #RRGGBB string without the
                        //alpha value.
                        String.format("#%06X", (0xFFFFFF and colorBreakpoint.color))
                    )
                    .setColorListener(colorPickerListener)
                    .show()
            }

            colorBlock.setOnClickListener(openColorPickerHandler)

            val colorButton = editorView.findViewById<View>(R.id.cbe_color_button)
            colorButton.setOnClickListener(openColorPickerHandler)

            // Save adds the draft, repaints the preview and rebuilds the rows so the new
            // breakpoint appears; the empty Cancel handler only closes the dialog.
            MaterialAlertDialogBuilder(this)
                .setView(editorView)
                .setPositiveButton(R.string.save) { _, _ ->
                    widgetPreferences.addColorBreakpoint(colorBreakpoint)
                    rdv.updatePaints()
                    renderColorBreakpoints()
                }
                .setNegativeButton(R.string.cancel) { _, _ ->

                }
                .show()
        }

        val showPercentageCheckbox = findViewById<CheckBox>(R.id.show_percent_sign_checkbox)
        showPercentageCheckbox.setChecked(widgetPreferences.showPercentage)
        // Applied to the preview at once but kept only if the configuration is later saved.
        showPercentageCheckbox.setOnCheckedChangeListener({buttonView, isChecked ->
            widgetPreferences.showPercentage = isChecked
            rdv.updatePaints()

        })

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Set before anything else can finish the activity, so leaving by back or the cancel menu
        // item reports RESULT_CANCELED with the widget id.
        setResult(RESULT_CANCELED, resultValue)

        // Ad setup runs inside the consent callback, so no ad is requested before consent info has
        // been gathered.
        ConsentHelper(this).requestConsentInfo {

            MobileAds.initialize(this) { }
            val mAdView = findViewById<AdView>(R.id.configure_widget_ad_view_bottom)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)


            val interstitialAdRequest = AdRequest.Builder().build()
            // The interstitial is loaded in the background; the field stays null until onAdLoaded
            // runs, and a save before then simply shows nothing.
            InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000",
                interstitialAdRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        // The callback is attached to the field just assigned, so its
                        // showed-content handler can clear that same field.
                        interstitialAd?.fullScreenContentCallback = object:
                            FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when fullscreen content failed to show.
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null
                            }
                        }
                    }

                    // On failure the error is logged and the field is cleared, so the save action
                    // skips the ad.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e(TAG, adError.message)
                        interstitialAd = null
                    }
                })
        }

        val topAppBar = findViewById<MaterialToolbar>(R.id.configure_toolbar)
        topAppBar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.configure_menu_save -> {
                    // The safe call means the ad is shown only if one is loaded; the toast and
                    // saveAndQuit run right after it either way.
                    interstitialAd?.show(this)
                    Toast.makeText(this, R.string.configuration_saved, Toast.LENGTH_SHORT).show()
                    saveAndQuit()
                    true
                }
                // Finishing here keeps the earlier RESULT_CANCELED, and saveAndQuit is not called,
                // so the edited preferences are never passed to WidgetPreferences.save.
                R.id.configure_menu_cancel -> {
                    this.finish()
                    true
                }
                else -> false
            }
        }

        val resetDefaultsButton = findViewById<View>(R.id.button_reset_defaults)
        resetDefaultsButton.setOnClickListener {
            // After the reset, the charging block, the breakpoint rows and the preview are each
            // refreshed from the reset preferences.
            widgetPreferences.resetToDefault()
            chargingColorBlock.setBackgroundColor(widgetPreferences.chargingColor)
            renderColorBreakpoints()
            rdv.updatePaints()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the service check also repeats when the user returns to this
        // screen.
        BatteryService.startIfStopped(this)
    }

    /**
     * Clears the container and inflates one row per breakpoint in list order; each row's listeners
     * capture that row's breakpoint object and edit it in place.
     */
    private fun renderColorBreakpoints() {
        val colorBreakpointLayout = findViewById<LinearLayout>(R.id.configure_breakpoint_layout)
        colorBreakpointLayout.removeAllViews()

        widgetPreferences.colorBreakpoints.forEach { colorBreakpoint ->


            var cbv = layoutInflater.inflate(R.layout.color_breakpoint_view, colorBreakpointLayout, false)
            val cbvPercentLabel = cbv.findViewById<TextView>(R.id.cbv_percentage)
            cbvPercentLabel.setText(colorBreakpoint.percentage.toString() + "%")
            cbvPercentLabel.setOnClickListener {
                val editorView = layoutInflater.inflate(R.layout.percent_editor, null)

                // Number representing the percentage, updated by the
                // onProgressChanged() callback.
                val percentAry = intArrayOf(colorBreakpoint.percentage)
                val percentLabel = editorView.findViewById<TextView>(R.id.cbe_percent_label)

                // The label and slider start from the breakpoint's current percentage, while
                // changes go only into percentAry until Save.
                percentLabel.setText(getString(R.string.percent_falls_below, percentAry[0]))
                val percentSeekBar = editorView.findViewById<SeekBar>(R.id.cbe_percent_seekbar)
                percentSeekBar.setProgress(percentAry[0])
                percentSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        percentAry[0] = progress
                        percentLabel.setText(getString(R.string.percent_falls_below, progress))

                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }

                })
                MaterialAlertDialogBuilder(this)
                    .setView(editorView)
                    .setPositiveButton(R.string.save) { _, _ ->
                        colorBreakpoint.percentage = percentAry[0]
                        widgetPreferences.sort()
                        rdv.updatePaints()
                        renderColorBreakpoints()

                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->

                    }
                    .show()

            }

            val cbvCloseButton = cbv.findViewById<View>(R.id.cbv_close)
            cbvCloseButton.setOnClickListener {
                // Removes the breakpoint from the preferences and only its own row; the others
                // keep their order, so no full rebuild is needed.
                widgetPreferences.removeColorBreakpoint(colorBreakpoint)
                colorBreakpointLayout.removeView(cbv)
                rdv.updatePaints()
            }

            val colorBlock = cbv.findViewById<View>(R.id.cbv_color)
            colorBlock.setBackgroundColor(colorBreakpoint.color)
            colorBlock.setOnClickListener {
                // The breakpoint already belongs to the preferences, so a picked color repaints
                // the preview at once, unlike the draft in the add dialog.
                var colorPickerListener = { color : Int, colorHex : String ->
                    colorBreakpoint.color = color
                    colorBlock.setBackgroundColor(colorBreakpoint.color)
                    rdv.updatePaints()
                }
                ColorPickerDialog
                    .Builder(this)
                    .setTitle("Color for ${colorBreakpoint.percentage}%")
                    .setColorShape(ColorShape.SQAURE)
                    .setDefaultColor(
                        //Converting the Preference Color to a #RRGGBB string without the
                        //alpha value.
                        String.format("#%06X", (0xFFFFFF and colorBreakpoint.color))
                    )
                    .setColorListener(colorPickerListener)
                    .show()
            }


            colorBreakpointLayout.addView(cbv)
        }
    }

    /**
     * Saves, refreshes the widget, then returns the same widget id with RESULT_OK; the save comes
     * before the widget update.
     */
    private fun saveAndQuit() {
        val context = this@BatteryConfigureActivity

        // Store the preferences for this widget
        WidgetPreferences.save(context, appWidgetId, widgetPreferences)
        // Update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        Battery.updateAppWidget(context, appWidgetManager, appWidgetId)
        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
        setResult(RESULT_OK, resultValue)
        finish()
    }
}
