/*
 * Adapts a shared fullscreen ad controller to the public rewarded interstitial API, delegating
 * everything except show to that controller. Each show call builds a fresh listener wrapper and
 * callbacks object, points the controller's completion, dismissal and shown hooks at them, and
 * only then starts display.
 */
package com.moloco.sdk.internal.publisher

import androidx.annotation.VisibleForTesting
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.sdkCoroutineScope
import com.moloco.sdk.internal.services.config.ConfigService
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRenderer

/**
 * An implementation of [RewardedInterstitialAd] that manages the logic and lifecycle of a fullscreen rewarded interstitial ad.
 */
internal class RewardedInterstitialAdImpl(
    private val fullscreenAd: FullscreenAdController<RewardedInterstitialAdShowListener>,
    private val adUnitId: String,
    private val configService: ConfigService,
    private val metricsRecorder: MetricsRecorder,
) : RewardedInterstitialAd,
    CreateAdObjectTimeTracker by fullscreenAd,
    FullscreenAd<RewardedInterstitialAdShowListener> by fullscreenAd {
    companion object {
        @VisibleForTesting
        const val REWARD_ON_SKIP_VISIBLE = "reward_on_skip_visible"
    }

    /**
     * grantReward is fixed at show time and is true only when the controller's format is VAST,
     * while the getAdFormat lambda lets the callbacks read the format again later.
     */
    override fun show(listener: RewardedInterstitialAdShowListener?) {
        // Wrap the show listener.
        val rewardedInterstitialAdShowListenerWrapper = RewardedShowCallback(
            showListener = listener,
            bidModelProvider = { fullscreenAd.getBidModel() },
            coroutineScope = sdkCoroutineScope(),
        )
        // The flag is read on every show call, so a config change takes effect on the next show.
        val rewardOnSkipVisible = configService.isEnabled(REWARD_ON_SKIP_VISIBLE)

        // Create the listener passed to the fullscreen ad.
        val callbacks = RewardedInterstitialCallbacks(
            callback = rewardedInterstitialAdShowListenerWrapper,
            grantReward = fullscreenAd.getAdFormat() == AdRenderer.VAST,
            adReadyProvider = { fullscreenAd.isAdReady() },
            adUnitId = adUnitId,
            rewardOnSkipVisible = rewardOnSkipVisible,
            getAdFormat = { fullscreenAd.getAdFormat() },
            metricsRecorder = metricsRecorder,
        )

        // Bridge low-level fullscreen callbacks to public rewarded interstitial listener.
        fullscreenAd.setOnRewardedVideoCompleted {
            // The AdInfo is built from adUnitId when the reward event fires, not when show is
            // called.
            callbacks.onRewardedVideoCompleted(createAdInfo(adUnitId))
        }
        // These hooks are registered before fullscreenAd.show so that events raised during display
        // reach this call's callbacks.
        fullscreenAd.setOnAdDismissed {
            callbacks.handleAdDismissed()
        }
        fullscreenAd.setOnAdShown {
            callbacks.handleAdShown()
        }

        fullscreenAd.show(callbacks)
    }
}
