/*
 * A required click-through URL plus a list of click-tracking URLs for an icon.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class IconClicks(
    val clickThroughUrl: String,
    val clickTrackingUrlList: List<String>,
)
