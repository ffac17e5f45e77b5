/*
 * Builds the three templated native ads for mediation: small, medium with image, and medium with
 * video. Each factory forwards the caller's activity, services and ad unit id into
 * NativeAdForMediationImpl. The factories differ only in which lazily built requirements set they
 * pass. Each call also creates a new ExternalLinkHandler bound to the given activity.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * The opt-in is applied here, so callers of this factory need no opt-in of their own.
 */
@OptIn(
    ExperimentalNativeAdApi::class,
    InternalNativeApi::class
)
/**
 * The first read of NativeSmall here triggers its lazy initialisation, and later calls reuse the
 * same requirements object.
 */
fun NativeAdForMediationSmall(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    audioService: AudioService,
    adUnitId: String
): NativeAdForMediation = NativeAdForMediationImpl(
    activity = activity,
    appLifecycleTrackerService = appLifecycleTrackerService,
    customUserEventBuilderService = customUserEventBuilderService,
    audioService = audioService,
    adUnitId = adUnitId,
    externalLinkHandler = ExternalLinkHandler(activity),
    nativeAdOrtbRequestRequirements = NativeSmall
)

@OptIn(
    ExperimentalNativeAdApi::class,
    InternalNativeApi::class
)
/**
 * The wiring matches the small variant; only the requirements differ, which add a required main
 * image.
 */
fun NativeAdForMediationMediumImage(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    audioService: AudioService,
    adUnitId: String
): NativeAdForMediation = NativeAdForMediationImpl(
    activity = activity,
    appLifecycleTrackerService = appLifecycleTrackerService,
    customUserEventBuilderService = customUserEventBuilderService,
    audioService = audioService,
    adUnitId = adUnitId,
    externalLinkHandler = ExternalLinkHandler(activity),
    nativeAdOrtbRequestRequirements = NativeMediumImage
)

@OptIn(
    ExperimentalNativeAdApi::class,
    InternalNativeApi::class
)
/**
 * This requests a required video asset. Its link handler goes only to NativeAdForMediationImpl,
 * since no view provider is built here.
 */
fun NativeAdForMediationMediumVideo(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    audioService: AudioService,
    adUnitId: String
): NativeAdForMediation = NativeAdForMediationImpl(
    activity = activity,
    appLifecycleTrackerService = appLifecycleTrackerService,
    customUserEventBuilderService = customUserEventBuilderService,
    audioService = audioService,
    adUnitId = adUnitId,
    externalLinkHandler = ExternalLinkHandler(activity),
    nativeAdOrtbRequestRequirements = NativeMediumVideo
)
