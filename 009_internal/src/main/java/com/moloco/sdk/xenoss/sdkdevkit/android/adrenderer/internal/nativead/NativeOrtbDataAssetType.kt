/*
 * Integer codes for native data asset types, such as sponsor, rating, price or call-to-action
 * text, kept as named constants instead of literal numbers.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
internal object NativeOrtbDataAssetType {
    const val Sponsored = 1
    const val Description = 2
    const val Rating = 3
    const val Likes = 4
    const val Downloads = 5
    const val Price = 6
    const val SalePrice = 7
    const val Phone = 8
    const val Address = 9
    const val Description2 = 10
    const val DisplayUrl = 11
    const val CTAText = 12
}
