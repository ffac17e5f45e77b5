/*
 * Loads a VAST ad and shows it in AdActivity, passing the AdController's events to the show
 * listener and to the display and forced-close flows. load runs once through OnceAdLoad and stores
 * the parsed ad. show needs that ad: it builds a fresh controller, subscribes to its events in the
 * ad's main scope, and hands AdActivity a Screen. The Screen's callbacks start playback when the
 * activity shows it and destroy the controller when it is gone. destroy cancels the scope,
 * releases the controller and closes the activity if the ad is still displaying.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.FullscreenAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.loadVast
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlin.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A VAST ad in the fullscreen [AdActivity]: loading parses the VAST (and its wrappers) and caches
 * its video; showing plays its parts with an [AdController] in the options' VAST renderer.
 */
internal class VastFullscreenAd(
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val vastXml: String,
    private val dec: DEC?,
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(activity),
) : FullscreenAd<AggregatedAdShowListener, AggregatedOptions> {
    private val scope = MainScope()
    override val creativeType: CreativeType = CreativeType.VAST

    private var ad: Ad? = null
    private var controller: AdController? = null

    private val adLoad = OnceAdLoad(scope) {
        // Stored for show; a failed parse leaves it null, so the load reports an error.
        ad = (loadVast(vastXml, activity, dec?.let { DECLoader()(it) }) as? Result.Success)?.value
        ad != null
    }
    override val isLoaded: StateFlow<Boolean> = adLoad.isLoaded

    private val isDisplaying = MutableStateFlow(false)
    override fun isAdDisplaying(): StateFlow<Boolean> = isDisplaying

    private val forciblyClosed = MutableStateFlow(false)
    override fun isAdForciblyClosed(): StateFlow<Boolean> = forciblyClosed

    override fun load(timeout: Duration, listener: AdLoad.Listener?) = adLoad.load(timeout, listener)

    override fun show(options: AggregatedOptions, listener: AggregatedAdShowListener?) {
        // Called before a successful load, show only reports a show error.
        val ad = ad ?: return run { listener?.onShowError() }
        val vastOptions = options.vastOptions
        // A controller left from an earlier show is destroyed before a new one replaces it.
        controller?.destroy()
        val controller = AdController(
            ad, externalLinkHandler, activity, customUserEventBuilderService,
            vastOptions.muteEnabled, vastOptions.skipEnabled, vastOptions.skipDelaySeconds,
            vastOptions.closeDelaySeconds, vastOptions.deferTimeSeconds, vastOptions.storeUrlOnSkip, vastOptions.autoRedirect,
        )
        this.controller = controller
        // These flags are local to this show, so each show starts fresh, and its event handler and
        // Screen callbacks share them.
        var dismissed = false
        var completed = false
        controller.event.onEach { event ->
            when (event) {
                AdControllerEvent.ClickThrough -> listener?.onClick()
                AdControllerEvent.Complete -> {
                    completed = true
                    listener?.onVastCompletionStatus(false)
                }
                AdControllerEvent.Skip -> listener?.onVastCompletionStatus(true)
                // An error after Complete is not reported as a show error, because the video
                // already finished.
                AdControllerEvent.Error -> if (!completed) listener?.onShowError()
                AdControllerEvent.Dismiss -> {
                    // Marks a close the ad itself asked for, so onClosed does not count it as
                    // forced.
                    dismissed = true
                    AdActivity.finishCurrent()
                }
                else -> {}
            }
        }.launchIn(scope)
        // Reset here; onClosed sets it true when the activity goes away without a Dismiss first,
        // e.g. after back.
        forciblyClosed.value = false
        AdActivity.show(
            activity,
            AdActivity.Screen(
                content = { adActivity -> vastOptions.vastRenderer(adActivity, controller) },
                onShown = {
                    isDisplaying.value = true
                    controller.show()
                },
                onClosed = {
                    forciblyClosed.value = !dismissed
                    isDisplaying.value = false
                    controller.destroy()
                },
            ),
        )
    }

    override fun destroy() {
        // The scope is cancelled first, so no controller event reaches the listener while the rest
        // is torn down.
        scope.cancel()
        controller?.destroy()
        controller = null
        if (isDisplaying.value) AdActivity.finishCurrent()
    }
}
