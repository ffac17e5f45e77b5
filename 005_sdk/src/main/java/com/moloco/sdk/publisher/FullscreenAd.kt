/*
 * A generic fullscreen contract whose listener type is narrowed per format.
 */
package com.moloco.sdk.publisher

/**
 * A fullscreen ad: loads from a bid response, then shows over the app.
 */
public interface FullscreenAd<in L : AdShowListener> : AdLoad, Destroyable {
    /**
     * The listener may be null; the in variance lets an ad that takes any AdShowListener be used
     * where a narrower listener type is expected.
     */
    public fun show(listener: L?)
}

public interface InterstitialAd : FullscreenAd<InterstitialAdShowListener>

public interface RewardedInterstitialAd : FullscreenAd<RewardedInterstitialAdShowListener>
