/*
 * Lists the ad formats, each with a lowercase name that the two methods return as is or with the
 * first letter capitalized.
 */
package com.moloco.sdk.publisher

public enum class AdFormatType(private val value: String) {
    BANNER("banner"),
    MREC("mrec"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    NATIVE("native"),
    NATIVE_SMALL_IMAGE("native_small_image"),
    NATIVE_MEDIUM_IMAGE("native_medium_image");

    /** e.g. "interstitial" */
    public fun toLowercase(): String = value

    /** e.g. "Interstitial" */
    public fun toTitlecase(): String = value.replaceFirstChar { it.uppercaseChar() }
}
