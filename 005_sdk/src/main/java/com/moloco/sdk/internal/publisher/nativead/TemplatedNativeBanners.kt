/*
 * Builds the three templated native banners. Each one pairs a requirements set with a matching
 * view provider inside NativeBannerImpl.NativeParams. Caller inputs, including
 * verifyBannerVisible, pass straight to NativeBannerImpl, and no audio service is taken. Each call
 * creates its own ExternalLinkHandler for the activity. The video variant gives that handler to
 * both its view provider and NativeParams, while the other two give it only to NativeParams.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumImageAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumVideoAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeSmallAdViewProvider
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Only the internal native API opt-in is needed here, and callers of this function do not inherit
 * it.
 */
@OptIn(
    InternalNativeApi::class
)
/**
 * NativeParams is passed positionally after named arguments. Kotlin accepts this only while every
 * earlier argument sits at its own parameter position, so reordering the named arguments above
 * would stop this from compiling.
 */
fun NativeBannerSmall(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean
): NativeBanner = NativeBannerImpl(
    activity = activity,
    appLifecycleTrackerService = appLifecycleTrackerService,
    customUserEventBuilderService = customUserEventBuilderService,
    adUnitId = adUnitId,
    verifyBannerVisible = verifyBannerVisible,
    NativeBannerImpl.NativeParams(
        nativeViewProvider = NativeSmallAdViewProvider(),
        nativeExternalLinkHandler = ExternalLinkHandler(activity),
        requirements = NativeSmall
    )
)


@OptIn(
    InternalNativeApi::class
)
/**
 * This pairs the medium image view provider with NativeMediumImage, whose main image is required.
 */
fun NativeBannerMediumImage(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean
): NativeBanner = NativeBannerImpl(
    activity = activity,
    appLifecycleTrackerService = appLifecycleTrackerService,
    customUserEventBuilderService = customUserEventBuilderService,
    adUnitId = adUnitId,
    verifyBannerVisible = verifyBannerVisible,
    NativeBannerImpl.NativeParams(
        nativeViewProvider = NativeMediumImageAdViewProvider(),
        nativeExternalLinkHandler = ExternalLinkHandler(activity),
        requirements = NativeMediumImage,
    )
)

@OptIn(
    InternalNativeApi::class
)
/**
 * A block body is used so that one link handler can be built first and then reused below.
 */
fun NativeBannerMediumVideo(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean
): NativeBanner {

    // This single handler serves both the video view provider and NativeParams, so links from
    // either one go through the same object.
    val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(activity = activity)

    return NativeBannerImpl(
        activity = activity,
        appLifecycleTrackerService = appLifecycleTrackerService,
        customUserEventBuilderService = customUserEventBuilderService,
        adUnitId = adUnitId,
        verifyBannerVisible = verifyBannerVisible,
        NativeBannerImpl.NativeParams(
            nativeViewProvider = NativeMediumVideoAdViewProvider(externalLinkHandler),
            nativeExternalLinkHandler = externalLinkHandler,
            requirements = NativeMediumVideo
        )
    )
}
