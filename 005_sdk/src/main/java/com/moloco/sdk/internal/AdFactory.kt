/*
 * Declares how each publisher ad format is created: banner, tablet banner, MREC, interstitial,
 * rewarded interstitial, native banner and native ad for mediation. Every method takes the host
 * activity, the lifecycle tracker and an ad unit id, and returns a nullable ad.
 */
package com.moloco.sdk.internal

import android.app.Activity
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.publisher.RewardedInterstitialAd

internal interface AdFactory {

    /**
     * Nullable results let an implementation refuse an ad unit id it cannot serve. Of all these
     * methods, only the mediation native one also needs an audio service.
     */
    fun createBanner(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner?

    fun createBannerTablet(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner?

    fun createMREC(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner?

    fun createInterstitial(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): InterstitialAd?

    fun createRewardedInterstitial(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): RewardedInterstitialAd?

    fun createNativeBanner(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): NativeBanner?

    fun createNativeAdForMediation(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        audioService: AudioService,
        adUnitId: String
    ): NativeAdForMediation?
}
