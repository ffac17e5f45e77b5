/*
 * Hosts the current part of an MRAID ad and swaps its child view each time
 * `adViewModel.partFlow()` emits. `Web` parts are built by the injected `adWebViewRenderer`, which
 * receives the WebView, the close delay and the shared `closeEnabled` flow. `Compose` parts are
 * wrapped in a `ComposeAdView`. `Empty`, `Placeholder` and null remove the current view. Every
 * swap cross-fades, and each new view is inserted directly beneath `skipCountdownLayout`, so the
 * countdown layer stays drawn on top. Collection runs only while the view is attached, in a scope
 * created on attach and cancelled on detach.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.moloco.sdk.R
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.SchedulerHub
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererConfig
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.SkipCountdownLayout
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.ComposeAdView
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.AdEventService.ButtonEvent.AdCloseIconType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
internal class MraidAdContainerScreen(
    context: Context,
    private val adViewModel: AdViewModel,
    private val webView: WebView,
    private val closeDelaySeconds: Int,
    private val onButtonRendered: (buttonType: AdCloseIconType) -> Unit,
    private val onClose: () -> Unit,
    private val adWebViewRenderer: (
        Context,
        WebView,
        Int,
        MutableStateFlow<Boolean>,
        (AdCloseIconType) -> Unit,
        () -> Unit,
        () -> Unit,
        AdRendererConfig?,
        androidx.compose.ui.unit.Dp,
        Boolean,
    ) -> View,
    private val watermark: AdRendererConfig?,
    adSkipCountdownButtonBuilder: ((Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CloseCountdownButton)?,
    adCloseCountdownButtonBuilder: ((Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CloseCountdownButton)?,
    private val onCloseOrSkipButtonShown: () -> Unit,
) : FrameLayout(context) {

    private val dispatcher = SchedulerHub.dispatchers().mainImmediate
    /**
     * Starts true only when `closeDelaySeconds` is 0; with a delay of 5, for example, it starts
     * false. The same flow is passed to the web renderer, and `invokeCloseIfEnabled` reads it
     * before calling `onClose`.
     */
    private val closeEnabled = MutableStateFlow(closeDelaySeconds == 0)
    private var scope: CoroutineScope? = null
    private var currentView: View? = null
    private var currentPart: AdViewModel.AdPart? = null
    /**
     * Added in `init` before any ad view, so it is the first child; later views are inserted below
     * it.
     */
    private val skipCountdownLayout = SkipCountdownLayout(context, adViewModel, adSkipCountdownButtonBuilder, adCloseCountdownButtonBuilder)

    init {
        setBackgroundColor(Color.BLACK)
        contentDescription = TAG
        tag = TAG
        addView(skipCountdownLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh scope on each attach restarts collection of the part flow on the main-immediate
        // dispatcher.
        scope = CoroutineScope(Job() + dispatcher).also { scope ->
            scope.launch {
                adViewModel.partFlow().collect(AdPartCollector(this@MraidAdContainerScreen))
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling the scope stops part rendering, so no views are added or removed while
        // detached.
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }

    /** Notify the [onClose] callback if the close button is enabled. */
    private fun invokeCloseIfEnabled() {
        // Check if the close button is enabled.
        if (closeEnabled.value) {
            onClose()
        }
    }

    /** Render the provided [adPart]. */
    private fun renderAdPart(adPart: AdViewModel.AdPart?) {
        // A part equal to the one already rendered is skipped, so the renderer is not called again
        // for it.
        if (currentPart == adPart) return
        val view = when (adPart) {
            // Render the ad part.
            is AdViewModel.AdPart.Web -> adWebViewRenderer(
                context,
                webView,
                closeDelaySeconds,
                closeEnabled,
                onButtonRendered,
                { invokeCloseIfEnabled() },
                { 
                    // Logs, then forwards the renderer's button-shown callback to
                    // `onCloseOrSkipButtonShown`.
                    MolocoLogger.info("AdWebViewRenderer", "Skip button shown callback triggered in MraidAdContainerView")
                    onCloseOrSkipButtonShown() },
                watermark,
                closeButtonDp(), // Pass the close button dp value
                true
            )
            // Render a Composable ad part.
            is AdViewModel.AdPart.Compose -> ComposeAdView(context, adPart.content(), null, null)
            // Ignore empty updates.
            is AdViewModel.AdPart.Empty,
            is AdViewModel.AdPart.Placeholder,
            null,
            -> null
        }

        // Update the current ad part and view only if they have changed.
        currentPart = adPart
        // Both values are null when, for example, `Empty` is followed by `Placeholder`. Only
        // `currentPart` changes and no transition runs.
        if (currentView == view) {
            return
        }

        // Animate the render view update.
        val duration = resources
            .getInteger(R.integer.moloco_vast_renderer_crossfade_duration_ms)
            .toLong()
        val transition = Fade()
            .setDuration(duration)
        // The removal and addition that follow are captured and animated together as one fade of
        // the resource-defined duration.
        TransitionManager.beginDelayedTransition(this, transition)

        // Remove the existing view.
        currentView?.let(this::removeView)
        currentView = null

        // Add the next view.
        view?.let {
            // `indexOfChild(skipCountdownLayout)` is 0 after the old view is removed, so the new
            // view is placed at index 0 and the countdown layer stays above it.
            addView(view, indexOfChild(skipCountdownLayout), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            currentView = view
        }
    }

    /** A collector class for the [adViewModel]'s `partFlow`. */
    private class AdPartCollector(
        private val owner: MraidAdContainerScreen,
    ) : FlowCollector<AdViewModel.AdPart?> {

        /**
         * Each emitted part, including null, is rendered on the collecting coroutine on the main
         * dispatcher.
         */
        override suspend fun emit(value: AdViewModel.AdPart?) {
            owner.renderAdPart(value)
        }
    }

    private companion object {
        const val TAG = "MraidAdContainerScreen"
    }
}
