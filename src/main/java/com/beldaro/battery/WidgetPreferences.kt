/*
 * Holds one battery widget's color breakpoints, charging color and percentage flag, and stores
 * them per widget id in SharedPreferences as a single delimited string. save writes the toString
 * form, and getPreferences reads it back through fromString, which falls back to getDefault when
 * the text is absent or malformed. The breakpoint list is re-sorted on construction and on each
 * add, so getColorForPercentage always scans a list in ColorBreakpoint's natural order.
 */
package com.beldaro.battery

import android.content.Context
import android.graphics.Color
import android.util.Log

class WidgetPreferences private constructor(colorBreakpoints: ArrayList<ColorBreakpoint>, @JvmField var chargingColor: Int, var showPercentage : Boolean) {
    /**
     * Copies the given list, so later add or remove calls never change the caller's list.
     */
    val colorBreakpoints: ArrayList<ColorBreakpoint> = ArrayList(colorBreakpoints)

    /**
     * Sort the breakpoints
     */
    init {
        this.colorBreakpoints.sort()
    }

    fun sort(){
        this.colorBreakpoints.sort()
    }

    fun addColorBreakpoint(breakpoint: ColorBreakpoint) {
        this.colorBreakpoints.add(breakpoint)
        colorBreakpoints.sort()
    }

    fun removeColorBreakpoint(breakpoint: ColorBreakpoint) {
        // Removing an element keeps the rest in order, so no re-sort is needed here.
        this.colorBreakpoints.remove(breakpoint)
    }

    fun getColorForPercentage(percentage: Int): Int {
        // Returns the first breakpoint in list order whose percentage is at or above the level; if
        // the list is ordered 10, 25, 100, a level of 20 skips 10 and returns the color of 25.
        for (i in this.colorBreakpoints.indices) {
            if (this.colorBreakpoints[i].percentage >= percentage) {
                return this.colorBreakpoints[i].color
            }
        }

        // Return the default color (blue) if no breakpoint covers the percentage
        return DEFAULT_BLUE
    }

    /**
     * Replaces the breakpoints and charging color of this preference with the default ones
     */
    fun resetToDefault() {
        val preferences = getDefault()
        this.colorBreakpoints.clear()
        this.colorBreakpoints.addAll(preferences.colorBreakpoints)
        // showPercentage is left unchanged.
        this.chargingColor = preferences.chargingColor
    }

    override fun toString(): String {
        val builder = StringBuilder()

        for (colorBreakpoint in this.colorBreakpoints) {
            builder.append(colorBreakpoint.toString())
            // Compares by identity with the last element, so the breakpoint delimiter goes only
            // between entries.
            if (colorBreakpoint !== this.colorBreakpoints[this.colorBreakpoints.size - 1]) {
                builder.append(BREAKPOINTS_DELIMITER)
            }
        }

        // Produces text such as "b1~b2`charging`1"; with no breakpoints the first field is empty,
        // which fromString accepts.
        builder.append(DELIMITER).append(this.chargingColor).append(DELIMITER).append(if (this.showPercentage) "1" else "0")

        return builder.toString()
    }

    companion object {
        @JvmStatic
        fun getPreferences(context: Context, widgetId: Int): WidgetPreferences {
            val contextApp = context.applicationContext
            // Each widget id gets its own preference file, and the key also carries the id.
            val preferences = contextApp.getSharedPreferences(PREFERENCE_FILE_NAME + widgetId, Context.MODE_PRIVATE)
            val preferenceKey = PREFERENCE_KEY_PREFIX + widgetId
            return fromString(preferences.getString(preferenceKey, null))
        }

        fun save(context: Context, widgetId: Int, prefsToSave: WidgetPreferences) {
            val contextApp = context.applicationContext
            val preferences = contextApp.getSharedPreferences(PREFERENCE_FILE_NAME + widgetId, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            val preferenceKey = PREFERENCE_KEY_PREFIX + widgetId
            editor.putString(preferenceKey, prefsToSave.toString())
            // apply commits in memory at once and writes to disk in the background.
            editor.apply()
        }

        @JvmStatic
        fun getDefault(): WidgetPreferences {
            val breakpoints = ArrayList<ColorBreakpoint>()
            breakpoints.add(ColorBreakpoint(DEFAULT_BLUE, 100))
            breakpoints.add(ColorBreakpoint(DEFAULT_YELLOW, 25))
            breakpoints.add(ColorBreakpoint(DEFAULT_RED, 10))

            return WidgetPreferences(breakpoints, DEFAULT_CHARGING_GREEN, true)
        }

        /**
         * Parse a WidgetPreferences from a string
         * Will return the default preferences if the string was corrupted
         */
        private fun fromString(serialized: String?): WidgetPreferences {
            var preferences = getDefault()

            if (serialized == null) {
                return preferences
            }

            try {
                // Trailing empty fields are dropped, so only two or three fields are valid; two
                // fields mean showPercentage defaults to true.
                val prefsSplit = serialized.split(DELIMITER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (prefsSplit.size < 2 || prefsSplit.size > 3) {
                    return preferences
                }

                val breakpoints = ArrayList<ColorBreakpoint>()
                if (prefsSplit[0] != "") {
                    val colorBreakpoints = prefsSplit[0].split(BREAKPOINTS_DELIMITER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (breakpointString in colorBreakpoints) {
                        // One unparseable breakpoint discards the whole string and returns the
                        // defaults.
                        val breakpoint = ColorBreakpoint.fromString(breakpointString) ?: return preferences
                        breakpoints.add(breakpoint)
                    }
                }

                // A non-numeric color throws here, and the catch below leaves the defaults in
                // place.
                val chargingColor = Integer.parseInt(prefsSplit[1])
                val showPercentage = if (prefsSplit.size > 2) prefsSplit[2] != "0" else true

                preferences = WidgetPreferences(breakpoints, chargingColor, showPercentage)
            } catch (e: Exception){
                Log.e(TAG, e.message!!)
            }

            return preferences
        }

        private val PREFERENCE_FILE_NAME = "BatteryWidgetPreferences"
        private val PREFERENCE_KEY_PREFIX = "preferences:"
        private val DELIMITER = "`"
        private val BREAKPOINTS_DELIMITER = "~"
        private val TAG = WidgetPreferences::class.java.name

        private val DEFAULT_CHARGING_GREEN = Color.parseColor("#48EE48")
        private val DEFAULT_BLUE = Color.parseColor("#03A9F4")
        private val DEFAULT_YELLOW = Color.parseColor("#FFFF00")
        private val DEFAULT_RED = Color.parseColor("#F44336")
    }
}
