/*
 * Declares the contracts every rendered ad keeps: loading through AdLoad with its isLoaded state,
 * display and destroy state, the show listeners, and the option classes that carry the lambdas a
 * VAST or HTML screen is built with. FullscreenAd joins loading, display state and destroy, and
 * adds show with options of type O and a listener of type L. A caller loads first, shows once
 * isLoaded is true, watches the display and forced-close flows, and destroys at the end.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface Destroyable {
    fun destroy()
}

/**
 * What the ad markup turned out to be.
 */
enum class CreativeType {
    VAST,
    MRAID,
    STATIC,
}

/**
 * A rendered ad's loading: the markup is parsed and its media fetched.
 */
interface AdLoad {
    /**
     * Starts false; in OnceAdLoad it turns true only after a load succeeds within its timeout, and
     * it stays true after that.
     */
    val isLoaded: StateFlow<Boolean>

    /**
     * Loads once; a load that takes longer than [timeout] fails.
     */
    fun load(timeout: Duration, listener: Listener?)

    interface Listener {
        fun onLoad()
        fun onLoadError()
    }
}

/**
 * Whether the ad is on screen.
 */
interface AdDisplayState {
    fun isAdDisplaying(): StateFlow<Boolean>
}

/**
 * What a rendered ad tells about its show.
 */
interface VastAdShowListener {
    fun onShowError()
    fun onClick()

    /**
     * The VAST video played to its end (skipped false) or was skipped.
     */
    fun onVastCompletionStatus(skipped: Boolean)
}

/**
 * Adds nothing to VastAdShowListener; the banners and VastFullscreenAd here take this type as
 * their listener.
 */
interface AggregatedAdShowListener : VastAdShowListener

interface NativeAdShowListener : VastAdShowListener

/**
 * How a VAST ad shows: its controls, their delays, and the renderer of its screen.
 *
 * @property skipEnabled null: skippable when the VAST says so.
 * @property deferTimeSeconds the close delay of the default end card.
 */
class VastOptions(
    val muteEnabled: Boolean,
    val skipEnabled: Boolean?,
    val skipDelaySeconds: Int,
    val closeDelaySeconds: Int,
    val deferTimeSeconds: Int,
    val storeUrlOnSkip: Boolean,
    val autoRedirect: Boolean,
    val vastRenderer: (Context, AdViewModel) -> View,
)

/**
 * How an HTML/MRAID ad shows: its close delay and the renderer of its screen.
 */
class AdWebViewOptions(
    val closeDelaySeconds: Int,
    val adWebViewRenderer: (
        Context,
        WebView,
        Int,
        MutableStateFlow<Boolean>,
        (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
        () -> Unit,
    ) -> View,
)

/**
 * VastBanner and VastFullscreenAd read only vastOptions from it.
 */
class AggregatedOptions(
    val vastOptions: VastOptions,
    val adCloseOptions: AdWebViewOptions,
    val adWebViewOptions: AdWebViewOptions,
)

/**
 * A fullscreen ad of the renderer: shown with options [O], it tells [L] how the show goes.
 */
interface FullscreenAd<L : VastAdShowListener, O> : AdLoad, AdDisplayState, Destroyable {
    /**
     * Nullable in the contract; WebBanner takes it from its caller, and the VAST ads fix it at
     * VAST.
     */
    val creativeType: CreativeType?

    fun show(options: O, listener: L?)

    /**
     * True when the ad was closed before it allowed it, e.g. by back or by its host.
     */
    fun isAdForciblyClosed(): StateFlow<Boolean>
}
