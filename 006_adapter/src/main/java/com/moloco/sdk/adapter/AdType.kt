package com.moloco.sdk.adapter

/**
 * Represents advertisement types.
 */
sealed class AdType {
    /**
     * Represents a banner.
     * @param wDp the width of the banner.
     * @param hDp the height of the banner.
     */
    class Banner(val wDp: Int, val hDp: Int) : AdType()

    /**
     * Represents an interstitial advertisement.
     */
    object Interstitial : AdType()

    /**
     * Represents a rewarded advertisement.
     */
    object Rewarded : AdType()

    /**
     * Represents a native advertisement.
     */
    object NativeBanner : AdType()
}
