/*
 * Builds a rewarded interstitial from the shared fullscreen ad machinery, and wraps listeners for
 * it. The ad factory makes a FullscreenAd with the rewarded format and an options function that
 * marks every player configuration as rewarded. It then wraps that ad in the rewarded
 * implementation together with the lifecycle and user-event services. The listener helpers either
 * adapt an interstitial-style tracker into a rewarded listener, or wrap a publisher listener with
 * new URL trackers. Those trackers read the current bid's events and b-URL through provider
 * lambdas, so they pick up data that is set after the listener is created.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity
import com.moloco.sdk.internal.BUrlTracker
import com.moloco.sdk.internal.SdkEventUrlTracker
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.toFullscreenAggregatedOptions
import com.moloco.sdk.internal.DefaultMolocoFullscreenAdAggregatedOptions
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * Both option branches set isRewarded = true; with no player extension the default rewarded
 * options apply. Each ad gets its own data holder unless one is passed in.
 */
internal fun RewardedInterstitialAd(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    adDataHolder: FullscreenAdDataHolder<RewardedInterstitialAdShowListener> =
        FullscreenAdDataHolder(),
): RewardedInterstitialAd =
    RewardedInterstitialAdImpl(
        FullscreenAd(
            activity,
            AdFormatType.REWARDED,
            customUserEventBuilderService,
            adUnitId,
            PersistentHttpRequest(),
            { playerExt ->
                playerExt?.let { it.toFullscreenAggregatedOptions(rewarded = true) } ?: DefaultMolocoFullscreenAdAggregatedOptions(
                    rewarded = true,
                )
            },
            adDataHolder,
        ),
        appLifecycleTrackerService,
        customUserEventBuilderService,
        adUnitId,
    )

/**
 * With isVast true, the returned listener reports a video start right after each successful show.
 */
internal fun createRewardedListenerFromInterstitialListener(
    listenerTracker: RewardedInterstitialAdShowListener,
    isVast: Boolean,
): RewardedListenerFromInterstitialListener {
    // Passes both arguments through unchanged; this function adds no behavior of its own.
    return RewardedListenerFromInterstitialListener(listenerTracker, isVast)
}

/**
 * The publisher listener may be null; each call builds new event and b-URL trackers, so none are
 * shared between shows.
 */
internal fun RewardedInterstitialAdShowListenerTracker(
    originListener: RewardedInterstitialAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): RewardedInterstitialAdShowListener =
    RewardedInterstitialAdShowListenerTrackerImpl(
        originListener,
        appLifecycleTrackerService,
        customUserEventBuilderService,
        provideSdkEvents,
        provideBUrlData,
        sdkEventUrlTracker = SdkEventUrlTracker(),
        bUrlTracker = BUrlTracker(),
    )
