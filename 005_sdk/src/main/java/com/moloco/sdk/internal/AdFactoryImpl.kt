/*
 * Builds publisher ad objects only for ad unit ids that the SDK init response allows. The
 * constructor eagerly maps each native unit id to its layout type, while the per-inventory-type id
 * sets are built lazily on first use. Each create method first checks the id against its type's
 * set through canCreateAd, then constructs the ad with the shared custom user event builder. The
 * native methods also choose a small, image or video class from the layout map. A rejected id or
 * an unsupported layout yields null, not an exception.
 */
package com.moloco.sdk.internal

import android.app.Activity
import com.moloco.sdk.Init
import com.moloco.sdk.internal.publisher.Banner
import com.moloco.sdk.internal.publisher.InterstitialAd
import com.moloco.sdk.internal.publisher.RewardedInterstitialAd
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationMediumImage
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationMediumVideo
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationSmall
import com.moloco.sdk.internal.publisher.nativead.NativeBannerMediumImage
import com.moloco.sdk.internal.publisher.nativead.NativeBannerMediumVideo
import com.moloco.sdk.internal.publisher.nativead.NativeBannerSmall
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class AdFactoryImpl(private val initResponse: Init.SDKInitResponse, private val customUserEventBuilderService: CustomUserEventBuilderService) : AdFactory {

    /**
     * Read once on first use and passed to banners and native banners, but not to interstitials or
     * mediation native ads.
     */
    private val verifyBannerVisible by lazy { initResponse.verifyBannerVisible }

    // Init response can have different AdUnit ids for same type, therefore a set of ids is kept per type.
    private val adUnits: Map<Init.SDKInitResponse.AdUnit.InventoryType, MutableSet<String>> by lazy {
        // Only these four inventory types get a set, and each set is seeded with the test
        // placement id, so that id passes canCreateAd for any of them.
        val adUnitsMap = mutableMapOf<Init.SDKInitResponse.AdUnit.InventoryType, MutableSet<String>>()
        listOf(
            Init.SDKInitResponse.AdUnit.InventoryType.BANNER,
            Init.SDKInitResponse.AdUnit.InventoryType.INTERSTITIAL,
            Init.SDKInitResponse.AdUnit.InventoryType.REWARD_VIDEO,
            Init.SDKInitResponse.AdUnit.InventoryType.NATIVE
        ).forEach { type ->
            adUnitsMap[type] = mutableSetOf("moloco_test_placement")
        }
        // Each id from the init response joins the set for its type. A type outside the four
        // seeded ones finds no set, so the ?. call skips it, and a repeated id is stored only
        // once.
        for (adUnit in initResponse.adUnitsList) {
            adUnitsMap[adUnit.type]?.add(adUnit.id)
        }
        adUnitsMap
    }

    // Test placement defaults to video native ad
    private val adUnitNativeTypeMap: Map<String, Init.SDKInitResponse.AdUnit.Native.Type> =
        mutableMapOf("moloco_test_placement" to Init.SDKInitResponse.AdUnit.Native.Type.VIDEO).apply {
            // Each NATIVE unit maps its id to its native layout type, or to UNKNOWN_TYPE when the
            // native field is absent. If one id appears twice, the later entry wins.
            initResponse.adUnitsList.filter { it.type == Init.SDKInitResponse.AdUnit.InventoryType.NATIVE }
                .forEach { adUnit ->
                    this[adUnit.id] = if (adUnit.hasNative()) adUnit.native.type else Init.SDKInitResponse.AdUnit.Native.Type.UNKNOWN_TYPE
                }
        }

    /**
     * Returns false both for a type with no set and for an id not listed under that type. For
     * example, a unit listed only as NATIVE is rejected by createBanner.
     */
    private fun canCreateAd(type: Init.SDKInitResponse.AdUnit.InventoryType, adUnitId: String): Boolean = adUnits[type]?.contains(adUnitId) == true

    override fun createBanner(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): Banner? = if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.BANNER, adUnitId)) {
        Banner(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible)
    } else {
        null
    }

    /**
     * Uses the same BANNER check and builds the same Banner, with the same arguments, as
     * createBanner.
     */
    override fun createBannerTablet(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): Banner? = if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.BANNER, adUnitId)) {
        Banner(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible)
    } else {
        null
    }

    /**
     * Also checks the BANNER id set and returns a plain Banner.
     */
    override fun createMREC(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): Banner? = if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.BANNER, adUnitId)) {
        Banner(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible)
    } else {
        null
    }
    override fun createNativeBanner(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): NativeBanner? = if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.NATIVE, adUnitId)) {
        // The layout type picks the class: LOGO builds the small banner, IMAGE the medium image
        // one and VIDEO the medium video one. For example, a NATIVE unit sent without a native
        // field maps to UNKNOWN_TYPE and falls to else, returning null even though canCreateAd
        // passed.
        when (adUnitNativeTypeMap[adUnitId]) {
            Init.SDKInitResponse.AdUnit.Native.Type.LOGO -> NativeBannerSmall(
                activity,
                appLifecycleTrackerService,
                customUserEventBuilderService,
                adUnitId,
                verifyBannerVisible
            )

            Init.SDKInitResponse.AdUnit.Native.Type.IMAGE -> NativeBannerMediumImage(
                activity,
                appLifecycleTrackerService,
                customUserEventBuilderService,
                adUnitId,
                verifyBannerVisible
            )

            Init.SDKInitResponse.AdUnit.Native.Type.VIDEO -> NativeBannerMediumVideo(
                activity,
                appLifecycleTrackerService,
                customUserEventBuilderService,
                adUnitId,
                verifyBannerVisible
            )

            else -> null
        }
    } else {
        null
    }

    override fun createNativeAdForMediation(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        audioService: AudioService,
        adUnitId: String
    ): NativeAdForMediation? {
        return if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.NATIVE, adUnitId)) {
            // Uses the same layout dispatch as createNativeBanner, but these classes take the
            // audio service instead of the banner visibility flag. UNKNOWN_TYPE or any other
            // layout yields null.
            when (adUnitNativeTypeMap[adUnitId]) {
                Init.SDKInitResponse.AdUnit.Native.Type.LOGO -> NativeAdForMediationSmall(
                    activity,
                    appLifecycleTrackerService,
                    customUserEventBuilderService,
                    audioService,
                    adUnitId
                )

                Init.SDKInitResponse.AdUnit.Native.Type.IMAGE -> NativeAdForMediationMediumImage(
                    activity,
                    appLifecycleTrackerService,
                    customUserEventBuilderService,
                    audioService,
                    adUnitId
                )

                Init.SDKInitResponse.AdUnit.Native.Type.VIDEO -> NativeAdForMediationMediumVideo(
                    activity,
                    appLifecycleTrackerService,
                    customUserEventBuilderService,
                    audioService,
                    adUnitId
                )

                else -> null
            }
        } else {
            null
        }
    }

    /**
     * Checks the INTERSTITIAL id set and builds the ad without the banner visibility flag.
     */
    override fun createInterstitial(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): InterstitialAd? = if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.INTERSTITIAL, adUnitId)) {
        InterstitialAd(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId)
    } else {
        null
    }

    /**
     * Checks the REWARD_VIDEO set, so an id listed only as INTERSTITIAL returns null here.
     */
    override fun createRewardedInterstitial(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): RewardedInterstitialAd? = if (canCreateAd(Init.SDKInitResponse.AdUnit.InventoryType.REWARD_VIDEO, adUnitId)) {
        RewardedInterstitialAd(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId)
    } else {
        null
    }
}
