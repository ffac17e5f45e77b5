package com.moloco.sdk.internal.publisher

import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

/**
 * Forwards every callback to the tracking listener, adding a VAST video start on show success and
 * a reward on hide.
 */
internal class RewardedListenerFromInterstitialListener(
    val listenerTracker: RewardedInterstitialAdShowListener,
    val isVast: Boolean,
) : RewardedInterstitialAdShowListener {
    override fun onUserRewarded(molocoAd: MolocoAd) {
        listenerTracker.onUserRewarded(molocoAd)
    }

    override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
        listenerTracker.onRewardedVideoStarted(molocoAd)
    }

    override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
        listenerTracker.onRewardedVideoCompleted(molocoAd)
    }

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        listenerTracker.onAdShowSuccess(molocoAd)
        // For VAST ads, the video start is reported right after the ad is shown successfully.
        if (isVast) {
            this.onRewardedVideoStarted(molocoAd)
        }
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        listenerTracker.onAdShowFailed(molocoAdError)
    }

    /**
     * Called when the ad is hidden.
     * If the ad is rewarded, reports the reward through onUserRewarded first,
     * then calls onAdHidden of the tracking listener.
     */
    override fun onAdHidden(molocoAd: MolocoAd) {
        // A reward is signalled only through the hidden ad's isReward flag, so it arrives at hide
        // time, never earlier.
        if (molocoAd.isReward) {
            onUserRewarded(molocoAd)
        }
        listenerTracker.onAdHidden(molocoAd)
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        listenerTracker.onAdClicked(molocoAd)
    }
}
