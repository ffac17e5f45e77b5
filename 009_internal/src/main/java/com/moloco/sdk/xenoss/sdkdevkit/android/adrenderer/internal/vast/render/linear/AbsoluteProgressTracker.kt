/*
 * Pairs a tracking URL with a playback time in milliseconds.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

internal class AbsoluteProgressTracker(
    val url: String,
    val millis: Long
)
