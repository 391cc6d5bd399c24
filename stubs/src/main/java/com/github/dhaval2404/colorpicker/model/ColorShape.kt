/*
 * Small working replacement for the colour picker library's swatch shape (stubs/, see README).
 */
package com.github.dhaval2404.colorpicker.model

import android.graphics.drawable.GradientDrawable

enum class ColorShape(val drawableShape: Int) {
    /**
     * This stub lacks the library's CIRCLE shape.
     */
    SQAURE(GradientDrawable.RECTANGLE)
}
