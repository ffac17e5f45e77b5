/*
 * Controls the default end card. It holds the card data and reports its first display and its
 * click-throughs on an event flow. Privacy icon state and callbacks are handed to a
 * VastPrivacyIcon built from the ad's icon, whose clicks and views go to an IconVastTracker.
 * destroy releases the icon before cancelling the scope the icon was created with.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdPartClickThrough
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Icon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.IconVastTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The default end card part: the app's icon, name and call to action.
 */
interface DECViewModel : AdPartClickThrough, VastPrivacyIcon {
    val dec: DEC
    fun onDisplayStarted()
}

/**
 * The ad controller maps these to its own display-started and click-through events.
 */
enum class DECControllerEvent { DisplayStarted, ClickThrough }

internal interface DECController : DECViewModel {
    val event: Flow<DECControllerEvent>
    /** How long the end card shows before it can be closed. */
    val goNextActionDelaySeconds: Int
}

/**
 * A click anywhere on the end card opens the ad's click-through.
 */
internal class DECControllerImpl(
    private val model: DEC,
    icon: Icon?,
    override val goNextActionDelaySeconds: Int,
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
) : DECController {
    /**
     * Declared before privacyIcon, which is created with it.
     */
    private val scope = MainScope()
    /**
     * With no icon every argument is null, but the tracker and icon are still created.
     */
    private val privacyIcon: VastPrivacyIcon = IconVastTracker(icon?.clickTracking, icon?.viewTracking).let { tracker ->
        com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon(
            icon?.resource, icon?.widthPx, icon?.heightPx, icon?.clickThroughUrl, scope, activity,
            customUserEventBuilderService, externalLinkHandler, { tracker.trackClick() }, { tracker.trackView() },
        )
    }
    /**
     * Events emitted with no collector are dropped; up to 16 can wait for a slow collector.
     */
    private val _event = MutableSharedFlow<DECControllerEvent>(extraBufferCapacity = 16)
    override val event: Flow<DECControllerEvent> = _event
    /**
     * Never reset, so DisplayStarted is emitted once for the controller's life, even if the card
     * shows again after a replay.
     */
    private var displayed = false

    override val dec: DEC = model
    /**
     * Icon state and callbacks pass straight through to the icon.
     */
    override val vastPrivacyIcon = privacyIcon.vastPrivacyIcon
    override fun onVastPrivacyIconClick() = privacyIcon.onVastPrivacyIconClick()
    override fun onVastPrivacyIconDisplayed() = privacyIcon.onVastPrivacyIconDisplayed()

    override val hasClickThrough: Boolean = model.clickThroughUrl != null

    override fun onDisplayStarted() {
        if (displayed) return
        displayed = true
        _event.tryEmit(DECControllerEvent.DisplayStarted)
    }

    /**
     * The tap position is ignored. With no click-through URL, nothing opens and no event is
     * emitted. No click tracking is done here.
     */
    override fun onClickThrough(position: Position) {
        val url = model.clickThroughUrl ?: return
        externalLinkHandler(url)
        _event.tryEmit(DECControllerEvent.ClickThrough)
    }

    /**
     * The icon is released first, while the scope it was given is still active.
     */
    override fun destroy() {
        privacyIcon.destroy()
        scope.cancel()
    }
}
