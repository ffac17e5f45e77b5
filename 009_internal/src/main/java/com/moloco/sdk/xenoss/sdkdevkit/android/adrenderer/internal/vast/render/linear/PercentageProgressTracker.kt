/*
 * Pairs a URL with a percentage and holds nothing more.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

class PercentageProgressTracker(
    val url: String,
    val percents: Int,
) {
}
