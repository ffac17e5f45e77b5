/*
 * An icon with optional size, offset, duration and clicks, a view-tracking URL list, and exactly
 * one required VastResource.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class Icon(
    val program: String?,
    val widthPx: Int?,
    val heightPx: Int?,
    val apiFramework: String?,
    val offset: Offset?,
    val durationMillis: Long?,
    val clicks: IconClicks?,
    val viewTrackingUrlList: List<String>,
    val resource: VastResource,
)
