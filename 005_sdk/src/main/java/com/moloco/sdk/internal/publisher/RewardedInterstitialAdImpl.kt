/*
 * Exposes an internal fullscreen ad as a public rewarded interstitial ad. Loading, destroying and
 * isLoaded pass straight through to it, while show wraps the caller's listener in a tracker and
 * then a rewarded listener, links VAST completion to that listener, and only then shows the ad.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class RewardedInterstitialAdImpl internal constructor(
    fullscreenAd: com.moloco.sdk.internal.publisher.FullscreenAd<in RewardedInterstitialAdShowListener>,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    val adUnitId: String,
) : RewardedInterstitialAd, com.moloco.sdk.publisher.FullscreenAd<RewardedInterstitialAdShowListener> {
    /**
     * The constructor parameter is declared with "in", so it is cast here to the exact listener
     * type that show passes to it.
     */
    @Suppress("UNCHECKED_CAST")
    private val fullscreenAd: com.moloco.sdk.internal.publisher.FullscreenAd<RewardedInterstitialAdShowListener> =
        fullscreenAd as com.moloco.sdk.internal.publisher.FullscreenAd<RewardedInterstitialAdShowListener>

    override val isLoaded: Boolean
        get() = fullscreenAd.isLoaded

    override fun destroy() = fullscreenAd.destroy()

    override fun load(
        bidResponseJson: String,
        listener: AdLoad.Listener?,
    ) = fullscreenAd.load(bidResponseJson, listener)

    override fun show(listener: RewardedInterstitialAdShowListener?) {
        // The lambdas read sdkEvents and bUrlData each time they are called, so the tracker gets
        // the ad's values at event time rather than at show time.
        val listenerTracker =
            RewardedInterstitialAdShowListenerTracker(
                listener,
                appLifecycleTrackerService,
                customUserEventBuilderService,
                { fullscreenAd.sdkEvents },
                { fullscreenAd.bUrlData },
            )

        val isVast = fullscreenAd.creativeType == CreativeType.VAST
        val rewardedListener =
            createRewardedListenerFromInterstitialListener(
                listenerTracker,
                isVast,
            )

        // This is registered before show so that a VAST completion reports
        // onRewardedVideoCompleted, with ad info built from adUnitId.
        fullscreenAd.setVastCompletionStatusListener {
            rewardedListener.onRewardedVideoCompleted(createAdInfo(adUnitId))
        }
        fullscreenAd.show(rewardedListener)
    }
}
