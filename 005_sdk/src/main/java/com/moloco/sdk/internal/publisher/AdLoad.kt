/*
 * Turns a bid response string into a loaded ad. load launches in the given scope and parses the
 * first bid. It asks recreateXenossAd for a renderer ad, stores it and starts its load with a
 * 30-second timeout. The renderer's success or error is mapped to the publisher listener. isLoaded
 * reads the state of whichever renderer ad is stored.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.BidResponse
import com.moloco.sdk.internal.ortb.model.OrtbJson
import com.moloco.sdk.internal.Constants
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdInfo
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "AdLoad"

/**
 * How long an ad may take to load (markup parsed, media downloaded).
 */
private val AD_LOAD_TIMEOUT = 30.seconds

/**
 * Loads an ad from a bid response: the bid is parsed and handed to [recreateXenossAd], which makes
 * the renderer's ad, whose load then decides the result.
 */
internal fun AdLoad(
    scope: CoroutineScope,
    adUnitId: String,
    recreateXenossAd: (Bid) -> com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad,
): AdLoadImpl = AdLoadImpl(scope, adUnitId, recreateXenossAd)

internal class AdLoadImpl(
    private val scope: CoroutineScope,
    private val adUnitId: String,
    private val recreateXenossAd: (Bid) -> com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad,
) : com.moloco.sdk.publisher.AdLoad {
    // Replaced only when a bid parses. A failed parse leaves the earlier ad here, and isLoaded
    // keeps reading it.
    private var xenossAd: com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad? = null
    private var loadJob: Job? = null

    // True only when an ad is stored and its isLoaded state currently holds true. A null at any
    // step gives false.
    override val isLoaded: Boolean
        get() = xenossAd?.isLoaded?.value == true

    /**
     * A new load replaces the previous ad; its listener hears nothing more.
     */
    override fun load(bidResponseJson: String, listener: com.moloco.sdk.publisher.AdLoad.Listener?) {
        loadJob?.cancel()
        loadJob = scope.launch {
            val bid = parseBid(bidResponseJson)
            if (bid == null) {
                // A parse error and a response without bids both report the same AD_LOAD_FAILED
                // error.
                listener?.onAdLoadFailed(MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED))
                return@launch
            }
            val ad = recreateXenossAd(bid)
            xenossAd = ad
            // Both outcomes reach the listener through ?., so a null listener still lets the ad
            // load. On success, fresh ad info is built for adUnitId.
            ad.load(AD_LOAD_TIMEOUT, object : com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad.Listener {
                override fun onLoad() {
                    listener?.onAdLoadSuccess(createAdInfo(adUnitId))
                }

                override fun onLoadError() {
                    listener?.onAdLoadFailed(MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED))
                }
            })
        }
    }

    private fun parseBid(bidResponseJson: String): Bid? = try {
        // Any decoding exception, such as a missing required field or a bad color, is logged and
        // becomes null.
        OrtbJson.decodeFromString<BidResponse>(bidResponseJson).seatbid.firstOrNull()?.bid?.firstOrNull()
    } catch (e: Exception) {
        MolocoLogger.error(TAG, "Bid response could not be parsed", e)
        null
    }
}
