/*
 * Shows an HTML or MRAID creative fullscreen. A WebAd owns the web view, and OnceAdLoad runs its
 * load a single time. show() subscribes to the WebAd's clicks, close requests and errors,
 * publishes itself and the renderer through MraidActivityDataHolder for the screen to read, then
 * opens AdActivity. The activity's onShown and onClosed callbacks drive isDisplaying and
 * forciblyClosed, and closedByAd tells a self-close from a forced one. Every collector runs in one
 * main-thread scope that destroy() cancels.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.FullscreenAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidActivityDataHolder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidFullscreenController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidJsCommand
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidPlacementType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdWebViewScreen
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdWebViewRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlin.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * An HTML or MRAID ad in the fullscreen [AdActivity]: [AdWebViewScreen] shows its web view with the
 * options' renderer and close countdown. It is the MRAID fullscreen controller that
 * [MraidActivityDataHolder] hands to the screen.
 */
internal class WebFullscreenAd(
    private val activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    content: String,
    override val creativeType: CreativeType,
    externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(activity),
) : FullscreenAd<AggregatedAdShowListener, AggregatedOptions>, MraidFullscreenController {
    /**
     * Shared by the load and every collector started in show(), and cancelled only in destroy().
     */
    private val scope = MainScope()
    /**
     * The Boolean turns on MRAID handling only for MRAID creatives, and the placement is always
     * interstitial.
     */
    private val webAd = WebAd(
        activity, customUserEventBuilderService, content, creativeType == CreativeType.MRAID,
        MraidPlacementType.Interstitial, externalLinkHandler,
    )
    override val webView: WebView get() = webAd.webView
    override val expectedOrientation: StateFlow<MraidJsCommand.SetOrientationProperties?> = webAd.expectedOrientation

    /**
     * Repeated load() calls go through OnceAdLoad, so webAd.load() runs once and isLoaded reflects
     * its result.
     */
    private val adLoad = OnceAdLoad(scope) { webAd.load() }
    override val isLoaded: StateFlow<Boolean> = adLoad.isLoaded
    private val isDisplaying = MutableStateFlow(false)
    override fun isAdDisplaying(): StateFlow<Boolean> = isDisplaying
    private val forciblyClosed = MutableStateFlow(false)
    override fun isAdForciblyClosed(): StateFlow<Boolean> = forciblyClosed
    /**
     * Set only by close(), and read in onClosed to derive forciblyClosed.
     */
    private var closedByAd = false

    override fun load(timeout: Duration, listener: AdLoad.Listener?) = adLoad.load(timeout, listener)

    override fun show(options: AggregatedOptions, listener: AggregatedAdShowListener?) {
        // Showing before a successful load only reports a show error.
        if (!isLoaded.value) return run { listener?.onShowError() }
        val webViewOptions = options.adWebViewOptions
        webAd.clicks.onEach { listener?.onClick() }.launchIn(scope)
        webAd.closeRequests.onEach { close() }.launchIn(scope)
        // Only a true value acts. The listener hears a show error and the activity is finished,
        // which onClosed records as forced because closedByAd stays false.
        webAd.hasUnrecoverableError.filter { it }.onEach {
            listener?.onShowError()
            requestForceClose()
        }.launchIn(scope)
        // Reset per show, so a self-close from an earlier showing does not carry over.
        closedByAd = false
        // The screen reads the controller and renderer back from this holder, so both are set
        // before AdActivity.show, and onClosed clears them.
        MraidActivityDataHolder.weakController = this
        MraidActivityDataHolder.setMraidRenderer(webViewOptions.adWebViewRenderer)
        // In onShown, forceOrientation "portrait" or "landscape" locks that orientation, and
        // anything else, "none" or no request included, leaves it unspecified. onClosed computes
        // forciblyClosed as !closedByAd before clearing the holder.
        AdActivity.show(
            activity,
            AdActivity.Screen(
                content = { adActivity ->
                    ComposeView(adActivity).apply {
                        setContent {
                            // Falls back to this ad once the holder's reference is empty.
                            val controller = MraidActivityDataHolder.weakController ?: this@WebFullscreenAd
                            adActivity.AdWebViewScreen(
                                webView = controller.webView,
                                closeDelaySeconds = webViewOptions.closeDelaySeconds,
                                onButtonRendered = webAd.webViewClient::onButtonRendered,
                                onClose = ::close,
                                AdWebViewRenderer = MraidActivityDataHolder.mraidRenderer ?: defaultAdWebViewRenderer(),
                            )
                        }
                    }
                },
                onShown = { adActivity ->
                    MraidActivityDataHolder.weakActivity = adActivity
                    isDisplaying.value = true
                    forciblyClosed.value = false
                    webAd.onShown(webAd.webView.rootView ?: webAd.webView)
                    expectedOrientation.onEach { properties ->
                        MraidActivityDataHolder.weakActivity?.requestedOrientation = when (properties?.forceOrientation) {
                            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                    }.launchIn(scope)
                },
                onClosed = {
                    forciblyClosed.value = !closedByAd
                    isDisplaying.value = false
                    webAd.onHidden()
                    MraidActivityDataHolder.weakController = null
                    MraidActivityDataHolder.setMraidRenderer(null)
                },
            ),
        )
    }

    /** The ad (its close button or mraid.close()) closes itself. */
    private fun close() {
        // Set before finishing, so onClosed reports forciblyClosed as false.
        closedByAd = true
        AdActivity.finishCurrent()
    }

    /**
     * Leaves closedByAd false, so onClosed reports the close as forced.
     */
    override fun requestForceClose() {
        AdActivity.finishCurrent()
    }

    override fun destroy() {
        // Only a displayed ad has an activity to finish. Cancelling the scope then stops every
        // collector from show() before the WebAd is destroyed.
        if (isDisplaying.value) requestForceClose()
        scope.cancel()
        webAd.destroy()
    }
}
