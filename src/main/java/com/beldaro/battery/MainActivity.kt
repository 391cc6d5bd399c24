/*
 * A single-screen activity draws the current battery level and charging state into a ring view and
 * redraws it from a battery broadcast receiver. It also offers a button that asks the launcher to
 * pin the battery widget. It starts ads only after ConsentHelper reports that ads may be
 * requested. On every resume it makes sure BatteryService is running and shows or hides the
 * battery-optimization prompt. The activity finishes itself whenever it is paused, so every visit
 * runs onCreate again, and onDestroy unregisters the receiver that onCreate registered.
 */
package com.beldaro.battery

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private val TAG: String = "com.example.MainActivity"

    /**
     * This is assigned in onCreate. pinWidgetToLauncher dereferences it with !!, so pinning must
     * never happen before onCreate has run.
     */
    private var appWidgetManager: AppWidgetManager? = null

    /**
     * The receiver is kept here so that onDestroy can unregister the same instance that onCreate
     * registered.
     */
    private var batteryReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        appWidgetManager = AppWidgetManager.getInstance(this)

        val consentHelper = ConsentHelper(this)
        // This lambda runs only once consent allows ads, which may be during this call or later,
        // after the consent form closes.
        consentHelper.requestConsentInfo({
            // The ad request below is issued right after initialize is called and does not wait
            // for this completion callback.
            MobileAds.initialize(this)
                { initializationStatus ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Remove the no longer used notification channel
                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.deleteNotificationChannel("offline_notification_channel")
                    }
                }

            val mAdView: AdView = findViewById(R.id.main_activity_ad_view)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        })


        /**
         * Add the ring view and show the current battery state in it.
         */
        val linearLayout: LinearLayout = findViewById(R.id.app_linear_layout)
        // The view is captured by the receiver below, so each later broadcast redraws this same
        // instance.
        val rdv: RingDrawableView = RDVUtil.addRingDrawable(this, linearLayout)
        // Each getBatteryStatus call reads the sticky battery intent again, so this line makes two
        // separate reads. updatePaints draws nothing until the view has both dimensions and a
        // percentage.
        rdv.setChargingState(getBatteryStatus().batteryPercent, getBatteryStatus().isCharging)
        rdv.updatePaints()

        /**
         * Register a battery listener which updates the ring view
         * when the battery level or the power connection changes.
         */
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // The power-connected and power-disconnected actions make the ring switch colour as soon
        // as the charger is plugged in or removed.
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                rdv.setChargingState(getBatteryStatus().batteryPercent, getBatteryStatus().isCharging)
                rdv.updatePaints()
            }
        }
        // This registration is matched by unregisterReceiver in onDestroy.
        registerReceiver(batteryReceiver, intentFilter)

        /**
         * Configure the "add widget" button, if supported.
         */
        val addWidgetButton: View = findViewById(R.id.add_widget_button)
        // The pin button is shown only on API 26 and above when the launcher supports pin
        // requests. In every other case the manual instructions stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager?.isRequestPinAppWidgetSupported == true) {
            addWidgetButton.visibility = View.VISIBLE
            addWidgetButton.setOnClickListener { pinWidgetToLauncher() }

            /**
             * Hide the manual instructions, they won't be needed.
             */
            findViewById<View>(R.id.add_widget_manual_instructions).visibility = View.GONE
        }
    }

    /**
     * Check battery optimizations. Also, if needed, provide a button that
     * opens the app's settings so they can be disabled manually.
     */
    private fun checkBatteryOptimizations() {
        val packageName = applicationContext.packageName
        // Battery optimizations only exist from API 23 on, so below that version the prompt is
        // always hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<View>(R.id.battery_optimization_flow).visibility = View.GONE
            return
        }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            findViewById<View>(R.id.battery_optimization_flow).visibility =
                View.VISIBLE
            findViewById<View>(R.id.disable_optimizations_button).setOnClickListener {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", this@MainActivity.packageName, null)
                // Some devices have no activity that handles this settings intent, so a failure to
                // start it shows a toast instead of crashing.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, R.string.device_no_settings_support, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            findViewById<View>(R.id.battery_optimization_flow).visibility =
                View.GONE
        }
    }

    /**
     * Because finish runs here, onDestroy follows, and the next launch rebuilds the ring and the
     * receiver from scratch.
     */
    override fun onPause() {
        super.onPause()

        /* Close the activity whenever it leaves the foreground */
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        batteryReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * This runs each time the activity comes back, so the optimization prompt reflects any change
     * the user just made in settings.
     */
    override fun onResume() {
        super.onResume()

        /**
         * Make sure the battery service is running.
         */
        BatteryService.startIfStopped(this)

        /**
         * Check for battery optimizations.
         */
        checkBatteryOptimizations()
    }

    /**
     * This holds one snapshot of the battery state. Its values are not updated after it is
     * created.
     */
    inner class BatteryStatus(
        var batteryPercent: Int,
        var isCharging: Boolean,
    )

    /**
     * Retrieves the current battery status.
     * @return A [BatteryStatus] containing the battery percentage and whether or not it is charging.
     */
    internal fun getBatteryStatus(): BatteryStatus {
        /**
         * Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
         * subscribing to anything. The !! throws if no such intent exists.
         */
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level: Int = intent!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        /**
         * A full battery counts as charging, so the ring uses the charging colour while the device
         * is plugged in at 100%.
         */
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        /**
         * For example, level 7 with scale 8 gives 700 / 8 = 87.5, which rounds to 88.
         */
        val batteryPercent = (level * 100 / scale.toFloat()).roundToInt()
        return BatteryStatus(batteryPercent, isCharging)
    }

    /**
     * Asks the launcher to pin the battery widget.
     */
    private fun pinWidgetToLauncher() {
        val batteryProvider = ComponentName(this, Battery::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (appWidgetManager!!.isRequestPinAppWidgetSupported) {
                // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // clicks. The intent is mutable so the launcher can add the new widget's id when
                // it fires the intent.
                val createIntent = PendingIntent.getActivity(
                    this, 0,
                    Intent(this, BatteryConfigureActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                // A true result only means the request was accepted. A false result means the
                // launcher refused, and a toast reports it.
                val widgetPinned = appWidgetManager!!.requestPinAppWidget(batteryProvider, null, createIntent)

                if (!widgetPinned) {
                    Toast.makeText(this, R.string.launcher_no_widget_support, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
