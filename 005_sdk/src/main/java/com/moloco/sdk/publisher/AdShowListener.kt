/*
 * Show-event callbacks for the publisher, with a marker subtype for each format and extra reward
 * callbacks for rewarded interstitials.
 */
package com.moloco.sdk.publisher

public interface AdShowListener {
    public fun onAdShowSuccess(molocoAd: MolocoAd)
    public fun onAdShowFailed(molocoAdError: MolocoAdError)
    public fun onAdHidden(molocoAd: MolocoAd)
    public fun onAdClicked(molocoAd: MolocoAd)
}

/**
 * Adds no methods; it only gives the banner's listener its own type.
 */
public interface BannerAdShowListener : AdShowListener

public interface InterstitialAdShowListener : AdShowListener

/**
 * Rewarded listeners also hear when the video starts and completes and when the reward is granted.
 */
public interface RewardedInterstitialAdShowListener : InterstitialAdShowListener {
    public fun onRewardedVideoStarted(molocoAd: MolocoAd)
    public fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    public fun onUserRewarded(molocoAd: MolocoAd)
}
