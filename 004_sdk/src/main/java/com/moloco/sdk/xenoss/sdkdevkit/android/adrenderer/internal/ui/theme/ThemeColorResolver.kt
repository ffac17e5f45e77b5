/*
 * Resolves the primary color for ad UI in three steps: the mlcColorPrimary attribute from the
 * caller's theme, then the same attribute under Theme_Moloco, then a fixed color resource. The
 * first step that finds a value returns it.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.view.ContextThemeWrapper
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.moloco.sdk.R as MLC_R

@ColorInt
fun Context.resolveMlcColorPrimary(): Int {
    obtainStyledAttributes(intArrayOf(MLC_R.attr.mlcColorPrimary)).let { array ->
        val hasValue = array.hasValue(0)
        val colorValue = array.getColor(0, Color.TRANSPARENT)
        array.recycle()
        if (hasValue) return colorValue
    }

    // Applying Theme_Moloco lets the attribute resolve when the caller's theme lacks it.
    ContextThemeWrapper(this, MLC_R.style.Theme_Moloco)
        .obtainStyledAttributes(intArrayOf(MLC_R.attr.mlcColorPrimary)).let { array: TypedArray ->
            val hasValue = array.hasValue(0)
            val colorValue = array.getColor(0, Color.TRANSPARENT)
            array.recycle()
            if (hasValue) return colorValue
        }

    return ContextCompat.getColor(this, MLC_R.color.moloco_primary)
}
