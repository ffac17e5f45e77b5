/*
 * Wraps publisher show listeners so that each callback is reported before it is forwarded.
 * AdShowListenerTrackerImpl asks provideSdkEvents for the bid's event URLs on every callback and
 * sends the matching one with the current time. It also fires the billing URL once, on the first
 * onAdShowSuccess. The interstitial variant delegates to a plain tracker. The rewarded variant
 * subclasses the implementation and adds three more callbacks.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.BUrlTracker
import com.moloco.sdk.internal.SdkEventUrlTracker
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * The bid's billing URL and the price it is called with.
 */
internal class BUrlData(val burl: String, val price: Float)

/**
 * Forwards every show callback to [originListener] and reports it: the bid's SDK event URL of the
 * callback, and, on the first show success, the billing URL.
 */
internal open class AdShowListenerTrackerImpl(
    private val originListener: AdShowListener?,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val provideSdkEvents: () -> SdkEvents?,
    private val provideBUrlData: () -> BUrlData?,
    private val sdkEventUrlTracker: SdkEventUrlTracker,
    private val bUrlTracker: BUrlTracker,
) : AdShowListener {
    /**
     * Set once and never cleared. If provideBUrlData returns null at the first success, billed
     * still becomes true, and no later success will bill.
     */
    private var billed = false

    /**
     * Both providers are called at event time, not at construction, so data that arrives after the
     * listener is built is still used. A null SdkEvents or a null URL sends nothing.
     */
    private fun track(url: (SdkEvents) -> String?) {
        provideSdkEvents()?.let(url)?.let { sdkEventUrlTracker(it, System.currentTimeMillis()) }
    }

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        // Tracking and billing run before the publisher callback, so they happen even if that
        // callback throws.
        track { it.onAdShowSuccess }
        if (!billed) {
            billed = true
            provideBUrlData()?.let { bUrlTracker.invoke(it.burl, it.price) }
        }
        originListener?.onAdShowSuccess(molocoAd)
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        track { it.onAdShowFailed }
        originListener?.onAdShowFailed(molocoAdError)
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
        track { it.onAdHidden }
        originListener?.onAdHidden(molocoAd)
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        track { it.onAdClicked }
        originListener?.onAdClicked(molocoAd)
    }
}

/**
 * Supplies the default trackers from the SdkEventUrlTracker and BUrlTracker factory functions.
 */
internal fun AdShowListenerTracker(
    originListener: AdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): AdShowListener = AdShowListenerTrackerImpl(
    originListener, appLifecycleTrackerService, customUserEventBuilderService, provideSdkEvents, provideBUrlData,
    SdkEventUrlTracker(), BUrlTracker(),
)

/**
 * Delegation with by reuses all of the tracking. The anonymous object only adds the
 * InterstitialAdShowListener type.
 */
internal fun InterstitialAdShowListenerTracker(
    originListener: InterstitialAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): InterstitialAdShowListener =
    object : InterstitialAdShowListener, AdShowListener by AdShowListenerTracker(
        originListener, appLifecycleTrackerService, customUserEventBuilderService, provideSdkEvents, provideBUrlData,
    ) {}

/**
 * The rewarded callbacks go straight to [originListener]; the others are tracked as for any ad.
 */
internal class RewardedInterstitialAdShowListenerTrackerImpl(
    private val originListener: RewardedInterstitialAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
    sdkEventUrlTracker: SdkEventUrlTracker,
    bUrlTracker: BUrlTracker,
) : AdShowListenerTrackerImpl(
    originListener, appLifecycleTrackerService, customUserEventBuilderService, provideSdkEvents, provideBUrlData,
    sdkEventUrlTracker, bUrlTracker,
), RewardedInterstitialAdShowListener {
    /**
     * Rewarded callbacks send no event URL, because SdkEvents has no field for them.
     */
    override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
        originListener?.onRewardedVideoStarted(molocoAd)
    }

    override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
        originListener?.onRewardedVideoCompleted(molocoAd)
    }

    override fun onUserRewarded(molocoAd: MolocoAd) {
        originListener?.onUserRewarded(molocoAd)
    }
}
