/*
 * Builds the internal banner by handing BannerImpl two factory functions. One turns a bid into an
 * AggregatedBanner renderer, and the other wraps a VastAdShowListener as an
 * AggregatedAdShowListener. Renderer options come from the bid's player extension, with default
 * banner options as the fallback. A separate factory wraps a publisher banner listener in
 * AdShowListenerTracker, which gets the lifecycle tracker, the event builder and lazy providers of
 * SDK events and BUrlData.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity

import com.moloco.sdk.internal.toBannerAggregatedOptions
import com.moloco.sdk.internal.DefaultMolocoBannerAggregatedOptions
import com.moloco.sdk.internal.toXenossDEC
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Function references let BannerImpl create a renderer and listener on demand without depending on
 * AggregatedBanner. The activity, services, ad unit id and visibility flag are forwarded
 * unchanged.
 */
internal fun Banner(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
): Banner =
    BannerImpl(
        activity = activity,
        appLifecycleTrackerService = appLifecycleTrackerService,
        customUserEventBuilderService = customUserEventBuilderService,
        adUnitId = adUnitId,
        verifyBannerVisible = verifyBannerVisible,
        createAdRenderer = ::createAggregatedBanner,
        createAdShowListener = ::createAggregatedAdShowListener,
    )

/**
 * Each AdShowListener call goes to one AdShowListenerTracker built from these arguments, and the
 * empty body adds nothing banner-specific. The providers are lambdas, so SDK events and BUrlData
 * are read when the tracker invokes them, not when this object is built.
 */
internal fun BannerAdShowListenerTracker(
    originListener: BannerAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): BannerAdShowListener =
    object : BannerAdShowListener, AdShowListener by AdShowListenerTracker(
        originListener = originListener,
        appLifecycleTrackerService = appLifecycleTrackerService,
        customUserEventBuilderService = customUserEventBuilderService,
        provideSdkEvents = provideSdkEvents,
        provideBUrlData = provideBUrlData,
    ) {}

/**
 * The fallback is used whenever the safe-call chain yields null, as it does for a null playerExt.
 */
private fun generateAggregatedOptions(playerExt: Player?): AggregatedOptions =
    playerExt?.toBannerAggregatedOptions() ?: DefaultMolocoBannerAggregatedOptions()

/**
 * bid.adm is the rendered markup. dec is null when ext, player or dec is missing, and options fall
 * back as in generateAggregatedOptions.
 */
private fun createAggregatedBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    bid: Bid,
): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner<AggregatedAdShowListener> =
    AggregatedBanner(
        activity = activity,
        customUserEventBuilderService = customUserEventBuilderService,
        content = bid.adm,
        dec = bid.ext?.player?.dec?.toXenossDEC(),
        adOptions = generateAggregatedOptions(playerExt = bid.ext?.player),
    )

/**
 * Every VastAdShowListener call goes straight to the given listener, and the object adds no
 * members of its own.
 */
private fun createAggregatedAdShowListener(basedOnThisVastAdShowListener: VastAdShowListener): AggregatedAdShowListener =
    object : AggregatedAdShowListener, VastAdShowListener by basedOnThisVastAdShowListener {}
