/*
 * Converts between pixels and density-independent pixels with the context's display density; the
 * Int variants round by adding 0.5 and truncating, and the screen helpers turn the display's pixel
 * size into dips.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/**
 * Density-indepedant pixel utilities.
 */
object Dips {
    fun pixelsToFloatDips(
        pixels: Float,
        context: Context,
    ): Float = pixels / getDensity(context)

    fun pixelsToIntDips(
        pixels: Float,
        context: Context,
    ): Int = (pixelsToFloatDips(pixels, context) + 0.5f).toInt()

    fun dipsToFloatPixels(
        dips: Float,
        context: Context,
    ): Float = dips * getDensity(context)

    fun dipsToIntPixels(
        dips: Float,
        context: Context,
    ): Int = (dipsToFloatPixels(dips, context) + 0.5f).toInt()

    private fun getDensity(context: Context): Float = context.resources.displayMetrics.density

    fun asFloatPixels(
        dips: Float,
        context: Context,
    ): Float {
        val resources: Resources = context.resources
        val metrics = resources.displayMetrics
        // Uses the platform's dip conversion on the same display metrics rather than multiplying
        // by the density directly.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics)
    }

    fun asIntPixels(
        dips: Float,
        context: Context,
    ): Int = (asFloatPixels(dips, context) + 0.5f).toInt()

    fun screenWidthAsIntDips(context: Context): Int {
        val widthPx = context.resources.displayMetrics.widthPixels.toFloat()
        return pixelsToIntDips(widthPx, context)
    }

    fun screenHeightAsIntDips(context: Context): Int {
        val heightPx = context.resources.displayMetrics.heightPixels.toFloat()
        return pixelsToIntDips(heightPx, context)
    }
}
