/*
 * A custom view draws the battery ring: a dark filled circle, a full background track, a coloured
 * arc proportional to the percentage, and the number centred inside. The caller must supply the
 * size with setDimensions and the level with setChargingState before calling updatePaints.
 * updatePaints builds every paint and the arc bounds and marks the view as initialized. onDraw
 * only uses those prepared objects and draws nothing until initialization has happened.
 */
package com.beldaro.battery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class RingDrawableView @JvmOverloads constructor(context: Context, var widgetPreferences: WidgetPreferences = WidgetPreferences.getDefault()) : View(context) {

    private lateinit var arcPaint: Paint
    private lateinit var arcBackgroundPaint: Paint
    private lateinit var textPaint: Paint
    private var stroke: Float = 0f
    private lateinit var circlePaint: Paint
    private lateinit var arcBounds: RectF
    private var isCharging: Boolean = false

    /**
     * Both values start at -1, and updatePaints ignores the view until both have been set here.
     */
    fun setDimensions(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /**
     * Set charging state
     * @param batteryPercent the battery percentage of the device
     * @param isCharging [Boolean] indicating if the device is in the process of charging
     */
    fun setChargingState(batteryPercent: Int, isCharging: Boolean) {
        this.batteryPercent = batteryPercent
        this.isCharging = isCharging
    }

    /**
     * Updates the paints/shaders based on charging state, percentages, and settings.
     */
    @JvmOverloads
    fun updatePaints(invalidate: Boolean = true) {
        // This guard returns early, leaving the lateinit paints unset and initialized false, so
        // nothing is drawn yet.
        if (width == -1f || height == -1f || batteryPercent == -1) return
        dimen = min(width, height)
        // The stroke is 18 units per 156.75 of the smaller side. For example, a dimen of 313.5
        // gives a stroke of 36.
        stroke = dimen * 18 / 156.75f
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (isCharging) {
            arcPaint.color = widgetPreferences.chargingColor
        } else {
            arcPaint.color = widgetPreferences.getColorForPercentage(batteryPercent)
        }
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = stroke
        arcPaint.strokeCap = Paint.Cap.ROUND
        arcBackgroundPaint.color = ContextCompat.getColor(context, R.color.ring_background_black)
        arcBackgroundPaint.style = Paint.Style.STROKE
        arcBackgroundPaint.strokeWidth = stroke

        circlePaint = Paint()
        circlePaint.color = ContextCompat.getColor(context, R.color.widget_background_black)

        // The bounds form a square of side dimen minus stroke, lifted by topMargin, with the top
        // clamped to stroke/2. For example, with width 200 and height 150: dimen is 150, stroke is
        // about 17.2, the top is max(8.6, -21.4) = 8.6 and the bottom is 141.4, so the lift is
        // cancelled when the height is the limiting side.
        arcBounds = RectF(
            width / 2 - dimen / 2 + stroke / 2,
            max(
                stroke / 2,
                height / 2 - dimen / 2 + stroke / 2 + topMargin
            ),
            width / 2 + dimen / 2 - stroke / 2,
            max(
                dimen - stroke / 2,
                height / 2 + dimen / 2 - stroke / 2 + topMargin
            ))
        textPaint = Paint()
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = Color.WHITE
        textPaint.isAntiAlias = true
        // Without the percent sign the number gets more room, so the size ratio rises from 40 to
        // 47 per 156.75.
        textPaint.textSize = (dimen * (if (widgetPreferences.showPercentage) 40 else 47) / 156.75).roundToInt().toFloat()
        textPaint.setShadowLayer(5f, 0f, 0f, Color.argb(180, 0, 0, 0))

        // onDraw checks this flag, because reading the lateinit paints before this point would
        // throw.
        initialized = true
        if (invalidate) postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!initialized) return
        val centerX = arcBounds.centerX()
        val centerY = arcBounds.centerY()
        val circleRadius = arcBounds.width() / 2 - stroke / 2
        canvas.drawCircle(centerX, centerY, circleRadius, circlePaint)
        canvas.drawArc(arcBounds, 0f, 360f, false, arcBackgroundPaint)
        // The sweep starts at 12 o'clock. At 50% it is 360 × 0.5 × 0.96 = 172.8 degrees, while
        // exactly 100% draws the full 360.
        canvas.drawArc(arcBounds, -90f, (360 * (batteryPercent / 100.0) * (if (batteryPercent < 100) .96 else 1.0)).toFloat(), false, arcPaint)
        // Offsetting the baseline by half of ascent plus descent centres the glyphs vertically on
        // the ring's centre.
        val textY: Int = (arcBounds.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2)).toInt()
        canvas.drawText("$batteryPercent${if (widgetPreferences.showPercentage) "%" else ""}", arcBounds.centerX(), textY.toFloat(), textPaint)
    }

    /**
     * This negative value moves the ring upward inside the view, as far as the clamp in
     * updatePaints allows.
     */
    private val topMargin = -30

    private var initialized: Boolean = false

    /**
     * The value -1 means no size has been set yet, as does -1 for height and batteryPercent.
     */
    private var width: Float = -1f

    private var dimen: Float = 0f

    private var height: Float = -1f

    private var batteryPercent = -1
}
