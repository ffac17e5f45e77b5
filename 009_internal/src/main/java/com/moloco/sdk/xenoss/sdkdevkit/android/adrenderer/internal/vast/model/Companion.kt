/*
 * One companion with optional size, text, API framework, clicks and parameters; its tracking and
 * resource lists are non-null but may be empty.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class Companion(
    val id: String?,
    val widthPx: Int?,
    val heightPx: Int?,
    val altText: String?,
    val apiFramework: String?,
    val clicks: CompanionClicks?,
    val adParameters: AdParameters?,
    val creativeViewTrackingList: List<Tracking>,
    val resources: List<VastResource>,
)
