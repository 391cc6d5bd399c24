/*
 * Small working replacement for the colour picker library (stubs/, see README): a dialog with the
 * title and a grid of colour swatches in the given shape, the default colour first, then a short
 * fixed palette. Choosing one hands the listener that opaque colour and its "#RRGGBB" text, and
 * closes the dialog.
 */
package com.github.dhaval2404.colorpicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.GridLayout
import androidx.appcompat.app.AlertDialog
import com.github.dhaval2404.colorpicker.model.ColorShape

class ColorPickerDialog {
    class Builder(private val context: Context) {
        private var title = ""
        /**
         * Defaults to a square here, while the library defaults to ColorShape.CIRCLE.
         */
        private var colorShape = ColorShape.SQAURE
        private var defaultColor: String? = null
        private var colorListener: ((Int, String) -> Unit)? = null

        fun setTitle(title: String) = apply { this.title = title }

        fun setColorShape(colorShape: ColorShape) = apply { this.colorShape = colorShape }

        fun setDefaultColor(defaultColor: String) = apply { this.defaultColor = defaultColor }

        fun setColorListener(colorListener: (Int, String) -> Unit) = apply { this.colorListener = colorListener }

        fun show() {
            val grid = GridLayout(context)
            grid.columnCount = 4
            val dialog = AlertDialog.Builder(context).setTitle(title).setView(grid).create()
            val size = (48 * context.resources.displayMetrics.density).toInt()
            (listOfNotNull(defaultColor) + PALETTE).map { it.uppercase() }.distinct().forEach { hex ->
                val color = Color.parseColor(hex)
                val swatch = View(context)
                swatch.background = GradientDrawable().apply { shape = colorShape.drawableShape; setColor(color) }
                swatch.contentDescription = hex
                swatch.layoutParams = GridLayout.LayoutParams().apply {
                    width = size
                    height = size
                    setMargins(size / 6, size / 6, size / 6, size / 6)
                }
                swatch.setOnClickListener {
                    colorListener?.invoke(color, hex)
                    dialog.dismiss()
                }
                grid.addView(swatch)
            }
            dialog.show()
        }
    }

    companion object {
        private val PALETTE = listOf(
            "#F44336", "#FF9800", "#FFFF00", "#48EE48",
            "#4CAF50", "#009688", "#03A9F4", "#3F51B5",
            "#9C27B0", "#E91E63", "#FFFFFF", "#9E9E9E"
        )
    }
}
