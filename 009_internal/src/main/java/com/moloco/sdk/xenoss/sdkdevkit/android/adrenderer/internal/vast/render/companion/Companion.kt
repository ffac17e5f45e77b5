/*
 * Holds a companion creative. It prepares the resource in a coroutine at construction, publishes
 * it through resource once ready, and reports display, click-through and error on its event flow.
 * Clicks arrive two ways. A click inside the resource is only tracked, while onClickThrough opens
 * the click-through URL first. Both use the last tap position stored by onLastClickPosition.
 * destroy releases the prepared resource and cancels the preparing coroutine if it is still
 * running.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdPartClickThrough
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Companion
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResourceHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.NO_POSITION
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.prepareVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The companion (end card) part of a VAST ad.
 */
interface CompanionViewModel : AdPartClickThrough {
    /** Null until the resource is ready. */
    val resource: StateFlow<PreparedVastResource?>
    fun onDisplayStarted()
    fun onLastClickPosition(position: Position)
}

enum class CompanionControllerEvent { DisplayStarted, ClickThrough, Error }

/**
 * The ad controller reads goNextActionDelaySeconds to set its go-next delay, and collects event
 * only while the companion is shown.
 */
internal interface CompanionController : CompanionViewModel, Destroyable {
    val event: Flow<CompanionControllerEvent>
    /** How long the companion shows before it can be left. */
    val goNextActionDelaySeconds: Int
}

internal class CompanionControllerImpl(
    private val model: Companion,
    override val goNextActionDelaySeconds: Int,
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
    private val vastTracker: VastTracker = com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker(),
) : CompanionController {
    private val scope = MainScope()
    /**
     * Events emitted with no collector are dropped; up to 16 can wait for a slow collector.
     */
    private val _event = MutableSharedFlow<CompanionControllerEvent>(extraBufferCapacity = 16)
    override val event: Flow<CompanionControllerEvent> = _event

    /**
     * Null until preparation finishes, so a destroy before then has no handler to release.
     */
    private var handler: PreparedVastResourceHandler? = null
    private val _resource = MutableStateFlow<PreparedVastResource?>(null)
    override val resource: StateFlow<PreparedVastResource?> = _resource

    private var lastClickPosition: Position = NO_POSITION
    /**
     * Guards the creative-view tracking. It is never reset, so showing the companion again after a
     * replay tracks nothing new.
     */
    private var displayed = false

    init {
        scope.launch {
            // The handler is stored and its resource published only when preparation returns. A
            // click inside the resource is tracked and reported without opening the click-through
            // URL. An error becomes the Error event, which the ad controller tracks as a companion
            // display error.
            handler = prepareVastResource(
                model.resource, activity, customUserEventBuilderService, externalLinkHandler,
                model.widthPx, model.heightPx,
                onClick = { onClicked(openLink = false) },
                onError = { _event.tryEmit(CompanionControllerEvent.Error) },
            ).also { _resource.value = it.resource }
        }
    }

    override val hasClickThrough: Boolean = model.clickThroughUrl != null

    override fun onDisplayStarted() {
        if (displayed) return
        displayed = true
        vastTracker.track(model.creativeViewTracking)
        _event.tryEmit(CompanionControllerEvent.DisplayStarted)
    }

    /**
     * Kept for the click tracking of the next click made inside the resource.
     */
    override fun onLastClickPosition(position: Position) {
        lastClickPosition = position
    }

    override fun onClickThrough(position: Position) {
        lastClickPosition = position
        onClicked(openLink = true)
    }

    /**
     * When a link is requested and there is no click-through URL, it returns before tracking.
     * Otherwise the click is tracked with the last known position and an empty list of rendered
     * buttons, then reported.
     */
    private fun onClicked(openLink: Boolean) {
        if (openLink) model.clickThroughUrl?.let { externalLinkHandler(it) } ?: return
        vastTracker.trackClick(
            model.clickTracking,
            renderedButtons = emptyList(),
            customUserEventBuilderService = customUserEventBuilderService,
            lastClickPosition = lastClickPosition,
        )
        _event.tryEmit(CompanionControllerEvent.ClickThrough)
    }

    /**
     * The handler is released before the scope is cancelled; a preparation still in progress is
     * cancelled with the scope.
     */
    override fun destroy() {
        handler?.destroy()
        scope.cancel()
    }
}
