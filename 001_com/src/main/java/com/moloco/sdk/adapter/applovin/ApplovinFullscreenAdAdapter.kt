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

/**
 * An adapter for load and show Applovin fullscreen ad.
 */
class ApplovinFullscreenAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {
    /**
     * Set by load() and cleared by destroy(); show() only works while it is non-null.
     */
    private var fullscreenAd: FullscreenAd<RewardedInterstitialAdShowListener>? = null

    /**
     * load function is responsible for loading a specific adUnitId by passing a Context,
     * AdFormatType, ad unit ID, user ID, display manager name and version, FullscreenAd,
     * AdLoad.Listener, MediationType, and bid token.
     */
    fun load(
        adUnitId: String,
        adFormatType: AdFormatType,
        context: Context,
        fullscreenAd: FullscreenAd<RewardedInterstitialAdShowListener>,
        loadListener: AdLoad.Listener,
        mediationType: MediationType,
        bidToken: String = "",
    ) {
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} $adUnitId"
        )
        // Kept before loading starts so show() and destroy() act on this ad even while its load is
        // still running.
        this.fullscreenAd = fullscreenAd
        fullscreenAd.loadAd(
            context,
            adFormatType,
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            loadListener,
            mediationType = mediationType,
            bidToken = bidToken
        )
    }

    /**
     * Shows the loaded fullscreen ad with the given listener, or logs an error
     * if no ad has been loaded.
     *
     * @return the current FullscreenAd, or null if there is none.
     */
    fun show(
        adFormatType: AdFormatType,
        showListener: RewardedInterstitialAdShowListener
    ): FullscreenAd<RewardedInterstitialAdShowListener>? {
        // Calling show() before load() or after destroy() only logs; the Throwable is created for
        // its stack trace and is never thrown.
        if (fullscreenAd == null) {
            MolocoLogger.error(
                "ApplovinAdapter",
                "Cannot show $adFormatType, because object is null",
                Throwable(),
                true
            )
        } else {
            // The !! is needed because a mutable property cannot be smart-cast; the null check
            // above guards it.
            fullscreenAd!!.show(showListener)
        }
        // Returns null when nothing was shown, letting callers tell the two cases apart.
        return fullscreenAd
    }

    /**
     * Destroys the current fullscreen ad, if any, and drops the reference to it.
     */
    fun destroy() {
        fullscreenAd?.destroy()
        fullscreenAd = null
    }
}
