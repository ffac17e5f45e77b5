/*
 * Linear creative with an optional skip offset, parameters, duration and video clicks, and
 * non-null media file, tracking and icon lists.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class Linear(
    val skipOffset: Offset?,
    val adParameters: AdParameters?,
    val durationMillis: Long?,
    val mediaFiles: List<MediaFile>,
    val trackingList: List<Tracking>,
    val videoClicks: VideoClicks?,
    val icons: List<Icon>,
)
