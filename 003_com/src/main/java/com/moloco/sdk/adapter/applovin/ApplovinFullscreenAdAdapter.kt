/*
 * Holds one fullscreen ad across a two-step flow: load stores the ad and starts loading it through
 * the shared loadAd extension, and show later displays that stored ad with a listener. Calls must
 * go load, then show. A show before any load, or after destroy, logs an error and returns null.
 * destroy releases the stored ad and clears it.
 */
package com.moloco.sdk.adapter.applovin

import android.content.Context
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

internal class ApplovinFullscreenAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {
    private var fullscreenAd: FullscreenAd<RewardedInterstitialAdShowListener>? = null

    fun load(
        adUnitId: String,
        adFormatType: AdFormatType,
        context: Context,
        fullscreenAd: FullscreenAd<RewardedInterstitialAdShowListener>,
        loadListener: AdLoad.Listener,
        mediationType: MediationType,
        bidToken: String = ""
    ) {
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} $adUnitId"
        )

        // Replaces any ad stored earlier without destroying it, so show and destroy act only on
        // the most recent one.
        this.fullscreenAd = fullscreenAd

        fullscreenAd.loadAd(
            context,
            adFormatType,
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            loadListener,
            mediationType,
            bidToken
        )
    }

    fun show(
        adFormatType: AdFormatType,
        showListener: RewardedInterstitialAdShowListener
    ): FullscreenAd<RewardedInterstitialAdShowListener>? {
        // Null here means load was never called or destroy has already run.
        if (fullscreenAd == null) {
            MolocoLogger.error(
                "ApplovinAdapter",
                "Cannot show $adFormatType, because object is null",
                Throwable(),
                true
            )
            return null
        } else {
            fullscreenAd?.show(showListener)
            // Returns the same instance that was shown, so the caller keeps a handle to it.
            return fullscreenAd
        }
    }

    fun destroy() {
        fullscreenAd?.destroy()
        fullscreenAd = null
    }
}
