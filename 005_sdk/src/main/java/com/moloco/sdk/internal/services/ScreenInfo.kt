package com.moloco.sdk.internal.services

/**
 * Provides information about the device's screen
 * @property screenWidthDp Screen width in DP units
 * @property screenHeightDp Screen height in DP units
 * @property density Screen density factor
 */
data class ScreenInfo(
    val screenWidthDp: Float,
    val screenHeightDp: Float,
    val density: Float
)
