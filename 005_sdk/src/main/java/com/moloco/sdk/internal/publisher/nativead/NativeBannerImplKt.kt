package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.substituteMacroses
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener

internal fun createNativeBannerAdShowListener(
    basedOnThisVastAdShowListener: VastAdShowListener
): NativeAdShowListener = CreatedNativeBannerAdShowListener(basedOnThisVastAdShowListener)

/**
 * Forwards every VastAdShowListener call to the delegate, adding only the NativeAdShowListener
 * type.
 */
private class CreatedNativeBannerAdShowListener(
    private val delegate: VastAdShowListener
) : NativeAdShowListener, VastAdShowListener by delegate

/**
 * Any exception is logged and the input returned unchanged, so loading continues with macros left
 * in place.
 */
internal fun String.substituteAuctionPrice(price: Float?): String {
    val bidResponseJson = this
    return try {
        bidResponseJson.substituteMacroses(price)
    } catch (e: Exception) {
        MolocoLogger.error(msg = "String.substituteAuctionPrice() error", exception = e)
        bidResponseJson
    }
}
