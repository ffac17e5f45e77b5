package com.moloco.sdk.internal.publisher

import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdDisplayState
import kotlinx.coroutines.flow.first

/**
 * Helper function to observe fullscreen ad display state and notify the provided listener:
 * - State changes from not showing to displaying.
 * - State changes from displaying to not showing.
 */
internal suspend fun FullscreenAd<*>.notifyAdDisplayState(
    adDisplayState: AdDisplayState,
    adShowListener: AdShowListener?,
    dataHolder: FullscreenAdDataHolder<*>
) {
    // Observe: not showing -> Moloco showing
    adDisplayState.isAdDisplaying()
        .first { it } // isAdDisplaying true
    // Reached only after the flow emits true; first throws if the flow completes without one.
    adShowListener?.onAdShowSuccess(createAdInfo(this.adUnitId))

    // Observe: showing -> not showing (after showing, emit ad hidden event)
    adDisplayState.isAdDisplaying()
        .first { !it } // isAdDisplaying false
    // Hidden always follows show success.
    if (this.adFormatType == AdFormatType.REWARDED) {
        // Exclude ad forced closed case
        val notForciblyClosed = !(dataHolder.ad?.isAdForciblyClosed()?.value ?: true)
        adShowListener?.onAdHidden(createAdInfo(this.adUnitId, null, notForciblyClosed))
    } else {
        adShowListener?.onAdHidden(createAdInfo(this.adUnitId))
    }
}
