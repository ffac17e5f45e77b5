/*
 * Wraps an HTML or MRAID creative in a web view and exposes its clicks, close requests, load
 * result, error state and requested orientation as flows for the banner or fullscreen code that
 * hosts it. All work runs in the object's own main scope. The MRAID bridge exists only for MRAID
 * markup and then supplies the web view; otherwise a VastWebView with the same client is used. The
 * host calls load, then onShown once the container is on screen, onHidden when it hides the ad,
 * and destroy last.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.Dips
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidBridgeImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidJsCommand
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidPlacementType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidScreenMetrics
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidViewState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.BannerAdTouch
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.WebViewClientImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastWebView
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * An HTML ad in a web view, as a banner or a fullscreen ad shows it: plain HTML, or an MRAID ad
 * ([isMraid]) in an MRAID container of [placementType]. Clicks are the links the page follows and
 * the MRAID ad's open calls; an MRAID ad's close calls are [closeRequests].
 */
@SuppressLint("ClickableViewAccessibility")
internal class WebAd(
    private val context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    private val html: String,
    isMraid: Boolean,
    private val placementType: MraidPlacementType,
    private val externalLinkHandler: ExternalLinkHandler,
) : Destroyable {
    private val scope = MainScope()
    val webViewClient = WebViewClientImpl(scope, customUserEventBuilderService, externalLinkHandler)
    private val bridge: MraidBridgeImpl? = if (isMraid) MraidBridgeImpl(context, scope, webViewClient) else null
    val webView: BaseWebView = bridge?.webView ?: VastWebView(context).also { it.webViewClient = webViewClient }

    /**
     * The extra buffer holds up to 16 pending events, so the command handler's emits go through
     * without suspending while collectors lag.
     */
    private val mraidClicks = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val clicks: Flow<Unit> = merge(webViewClient.clickthroughEvent, mraidClicks)

    private val _closeRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val closeRequests: Flow<Unit> = _closeRequests

    val expectedOrientation = MutableStateFlow<MraidJsCommand.SetOrientationProperties?>(null)
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClient.hasUnrecoverableError

    init {
        // Records the screen position of each down and up touch, together with the view's location
        // and size, and hands it to the web view client.
        webView.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP) {
                val location = IntArray(2).also { view.getLocationOnScreen(it) }
                webViewClient.onLastTouch(
                    BannerAdTouch(
                        event.rawX, event.rawY, location[0].toFloat(), location[1].toFloat(),
                        view.width.toFloat(), view.height.toFloat(),
                    ),
                )
            }
            // Returning false leaves the touch to the web view, so the page still receives it.
            false
        }
        // Opens and video plays count as clicks only when the link handler returns true. Close
        // becomes a close request, orientation properties are kept, custom close is ignored, and
        // any other command gets an MRAID error back naming it as unsupported.
        bridge?.mraidJsCommands?.onEach { command ->
            when (command) {
                is MraidJsCommand.Open -> if (externalLinkHandler(command.url)) mraidClicks.emit(Unit)
                is MraidJsCommand.PlayVideo -> if (externalLinkHandler(command.url)) mraidClicks.emit(Unit)
                MraidJsCommand.Close -> _closeRequests.emit(Unit)
                is MraidJsCommand.SetOrientationProperties -> expectedOrientation.value = command
                is MraidJsCommand.UseCustomClose -> {}
                else -> bridge.sendMraidError(command, "${command.name} is not supported")
            }
        }?.launchIn(scope)
    }

    /**
     * Loads the page; false when the web view fails it.
     */
    suspend fun load(): Boolean = bridge?.loadMraidHtml(html) ?: run {
        // For plain HTML, the style fix is applied before loading with the default base URL.
        webView.loadDataWithDefaultBaseUrl(applyCSSRenderingFix(html))
        // Waits for whichever comes first: the client reporting the page loaded (true) or an
        // unrecoverable error (false); a state that is already set passes at once.
        merge(webViewClient.isLoaded.filter { it }.map { true }, hasUnrecoverableError.filter { it }.map { false }).first()
    }

    /**
     * The ad shows in [container]: the MRAID ad learns its placement, size and state, then is ready.
     */
    fun onShown(container: View) {
        // Plain HTML ads get nothing here.
        val bridge = bridge ?: return
        val metrics = context.resources.displayMetrics
        // Both rects are converted from pixels to dips; the container's rect is built from its
        // on-screen location plus its width and height.
        val screen = Rect(0, 0, Dips.pixelsToIntDips(metrics.widthPixels.toFloat(), context), Dips.pixelsToIntDips(metrics.heightPixels.toFloat(), context))
        val location = IntArray(2).also { container.getLocationOnScreen(it) }
        val position = Rect(
            Dips.pixelsToIntDips(location[0].toFloat(), context),
            Dips.pixelsToIntDips(location[1].toFloat(), context),
            Dips.pixelsToIntDips((location[0] + container.width).toFloat(), context),
            Dips.pixelsToIntDips((location[1] + container.height).toFloat(), context),
        )
        // Placement, supported features, metrics, Default state and viewability all go out before
        // ready, so the ad already has them when it sees ready.
        bridge.sendMraidPlacementType(placementType)
        bridge.sendMraidSupports(sms = false, tel = false, calendar = false, storePicture = false, inlineVideo = true)
        // The screen rect fills both of its slots, and the container rect fills both of its slots.
        bridge.sendMraidScreenMetrics(MraidScreenMetrics(screen, screen, position, position))
        bridge.sendMraidViewState(MraidViewState.Default)
        bridge.sendMraidIsViewable(true)
        bridge.sendMraidReady()
    }

    fun onHidden() {
        bridge?.sendMraidViewState(MraidViewState.Hidden)
        bridge?.sendMraidIsViewable(false)
    }

    override fun destroy() {
        scope.cancel()
        // Without a bridge, the web view is destroyed directly.
        bridge?.destroy() ?: webView.destroy()
    }
}
