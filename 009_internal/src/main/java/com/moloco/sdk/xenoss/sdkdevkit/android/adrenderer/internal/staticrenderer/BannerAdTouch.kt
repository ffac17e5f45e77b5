package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer

/**
 * A touch on a banner, in pixels: where it was and where and how big the banner was.
 */
internal class BannerAdTouch(
    val touchX: Float,
    val touchY: Float,
    val viewPositionX: Float,
    val viewPositionY: Float,
    val viewSizeWidth: Float,
    val viewSizeHeight: Float,
)
