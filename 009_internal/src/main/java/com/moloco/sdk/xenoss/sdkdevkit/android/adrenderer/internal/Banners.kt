/*
 * Builds the two banner kinds on top of Banner: one wraps a WebAd for HTML or MRAID markup, and
 * the other plays a parsed VAST ad through an AdController. Each gives Banner an OnceAdLoad that
 * runs in the banner's scope. In prepareAdViewForDisplay, each subscribes to its source's events,
 * maps them onto the show listener, sets the ad view, and waits until the banner first displays
 * before telling the source it is shown. destroy calls Banner's destroy first, then releases its
 * own resources.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.annotation.SuppressLint
import android.app.Activity
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidPlacementType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.loadVast
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * An HTML or MRAID (inline placement) banner: the page's web view is the banner's view. A link the
 * page follows or an MRAID open is a click; an MRAID close hides the ad.
 */
@SuppressLint("ViewConstructor")
internal class WebBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    content: String,
    override val creativeType: CreativeType,
    externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(activity),
) : Banner<AggregatedAdShowListener>(activity) {
    /**
     * MRAID handling is on only when the creative type is MRAID, and then the container is inline;
     * any other type runs the markup as plain HTML.
     */
    private val webAd = WebAd(
        activity, customUserEventBuilderService, content, creativeType == CreativeType.MRAID,
        MraidPlacementType.Inline, externalLinkHandler,
    )
    override val adLoader: AdLoad = OnceAdLoad(scope) { webAd.load() }

    override fun prepareAdViewForDisplay() {
        webAd.clicks.onEach { adShowListener?.onClick() }.launchIn(scope)
        // An MRAID close tells the page it is hidden and removes the view from the banner, but it
        // does not destroy the WebAd.
        webAd.closeRequests.onEach {
            webAd.onHidden()
            setAdView(null)
        }.launchIn(scope)
        webAd.hasUnrecoverableError.filter { it }.onEach { adShowListener?.onShowError() }.launchIn(scope)
        setAdView(webAd.webView)
        scope.launch {
            // Suspends until isAdDisplaying first holds true, so the MRAID ad measures its
            // position with the banner on screen; if the flow is already true, this passes at
            // once.
            isAdDisplaying().first { it }
            webAd.onShown(this@WebBanner)
        }
    }

    override fun destroy() {
        super.destroy()
        webAd.destroy()
    }
}

/**
 * A VAST banner: the options' VAST renderer plays the ad's parts in the banner once it displays.
 */
@SuppressLint("ViewConstructor")
internal class VastBanner(
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val content: String,
    private val dec: DEC?,
    private val options: AggregatedOptions,
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(activity),
) : Banner<AggregatedAdShowListener>(activity) {
    override val creativeType: CreativeType = CreativeType.VAST
    private var ad: Ad? = null
    private var controller: AdController? = null

    override val adLoader: AdLoad = OnceAdLoad(scope) {
        // Any result other than Result.Success leaves ad null, so the load reports an error; when
        // an end card is given, it goes through DECLoader before the VAST loads.
        ad = (loadVast(content, activity, dec?.let { DECLoader()(it) }) as? Result.Success)?.value
        ad != null
    }

    override fun prepareAdViewForDisplay() {
        // Reached without a loaded ad, the banner reports a show error and sets no view.
        val ad = ad ?: return run { adShowListener?.onShowError() }
        val vast = options.vastOptions
        val controller = AdController(
            ad, externalLinkHandler, activity, customUserEventBuilderService, vast.muteEnabled, vast.skipEnabled,
            vast.skipDelaySeconds, vast.closeDelaySeconds, vast.deferTimeSeconds, vast.storeUrlOnSkip, vast.autoRedirect,
        )
        this.controller = controller
        controller.event.onEach {
            when (it) {
                AdControllerEvent.ClickThrough -> adShowListener?.onClick()
                // Complete maps to a completion with skipped false and Skip to skipped true;
                // Dismiss and any other event are ignored in a banner.
                AdControllerEvent.Complete -> adShowListener?.onVastCompletionStatus(false)
                AdControllerEvent.Skip -> adShowListener?.onVastCompletionStatus(true)
                AdControllerEvent.Error -> adShowListener?.onShowError()
                else -> {}
            }
        }.launchIn(scope)
        setAdView(vast.vastRenderer(activity, controller).apply { applyVanillaActivityAndJetpackComposeCompatibility() })
        scope.launch {
            isAdDisplaying().first { it }
            // The controller starts playback only once the banner is first displayed.
            controller.show()
        }
    }

    override fun destroy() {
        super.destroy()
        controller?.destroy()
        controller = null
    }
}
