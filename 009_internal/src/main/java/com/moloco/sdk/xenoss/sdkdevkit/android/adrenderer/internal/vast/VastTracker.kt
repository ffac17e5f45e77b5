/*
 * Declares how VAST tracking URLs are fired: a click variant that also carries the rendered
 * buttons, the event builder and the last click position, a plain variant for other events, and a
 * factory that returns the default implementation.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ConnectionStatusService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position

internal interface VastTracker {
    @Suppress("LongParameterList")
    fun trackClick(
        urls: List<String>,
        error: VastError? = null,
        contentPlayHead: Int? = null,
        assetUri: String? = null,
        renderedButtons: List<Button>,
        customUserEventBuilderService: CustomUserEventBuilderService,
        lastClickPosition: Position,
    )

    /**
     * The optional values default to null, so callers of non-click events can pass just the URLs.
     */
    fun track(
        urls: List<String>,
        error: VastError? = null,
        contentPlayHead: Int? = null,
        assetUri: String? = null,
    )
}

/**
 * A tracker that sends through the SDK's HTTP client once the device is connected.
 */
internal fun VastTracker(): VastTracker = VastTrackerImpl(HttpClient(), ConnectionStatusService())
