/*
 * Turns each loaded bid into a renderer banner placed inside this FrameLayout and passes the
 * renderer's events to the publisher listener. load goes through the AdLoad helper, which is given
 * the recreate method as its way to build a renderer for a bid. That method tears down any
 * previous renderer, stores the bid's SDK events and b-URL data, adds the new renderer as a child,
 * and starts a watcher coroutine. The watcher updates isViewShown and reports show success and
 * hidden through the tracked listener each time the renderer starts or stops displaying. The
 * tracked listener reads the stored bid data lazily through lambdas.
 */
package com.moloco.sdk.internal.publisher

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import com.moloco.sdk.internal.Constants
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The publisher's banner: each load makes a renderer banner (with [createAdRenderer]) for the bid
 * and shows it in this view. Show success is reported once the renderer banner displays (and, with
 * [verifyBannerVisible], once this view is visible on screen); hidden once it stops displaying.
 */
@SuppressLint("ViewConstructor")
internal class BannerImpl<L : VastAdShowListener>(
    private val activity: Activity,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val adUnitId: String,
    private val verifyBannerVisible: Boolean,
    private val createAdRenderer: (Activity, CustomUserEventBuilderService, Bid) -> com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner<L>,
    private val createAdShowListener: (VastAdShowListener) -> L,
) : com.moloco.sdk.publisher.Banner(activity) {
    /**
     * Main-thread scope shared by the loader and the display watcher; destroy cancels it, which
     * ends both.
     */
    private val scope = MainScope()
    /**
     * The renderer that is currently a child view; null before the first load and after destroy.
     */
    private var renderer: com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner<L>? = null
    /**
     * Watcher of the current renderer's display state; it is cancelled before a renderer is
     * replaced so an old banner cannot report shows.
     */
    private var displayJob: Job? = null
    /**
     * Both come from the current bid. The listener tracker reads them through lambdas, so it sees
     * the latest bid's values even though it was built before that bid.
     */
    private var sdkEvents: SdkEvents? = null
    /**
     * Null when the bid has no burl; otherwise the burl is paired with the bid price.
     */
    private var bUrlData: BUrlData? = null

    private val adLoader = AdLoad(scope, adUnitId, ::recreateXenossBanner)

    /**
     * Stays null until adShowListener is first assigned, so any event before that is dropped.
     */
    private var trackedListener: BannerAdShowListener? = null

    override var adShowListener: BannerAdShowListener? = null
        set(value) {
            field = value
            // A fresh tracker wraps every new value, null included; the provider lambdas delay
            // reading sdkEvents and bUrlData until an event fires.
            trackedListener = BannerAdShowListenerTracker(
                value, appLifecycleTrackerService, customUserEventBuilderService, { sdkEvents }, { bUrlData },
            )
        }

    /**
     * Only this class writes the state; callers see it through the read-only isViewShown.
     */
    private val _isViewShown = MutableStateFlow(false)
    override val isViewShown: StateFlow<Boolean> = _isViewShown

    override val isLoaded: Boolean
        get() = adLoader.isLoaded

    override fun load(bidResponseJson: String, listener: com.moloco.sdk.publisher.AdLoad.Listener?) {
        adLoader.load(bidResponseJson, listener)
    }

    /**
     * Runs for each loaded bid. It drops the previous renderer first, so at most one renderer is a
     * child and is being watched at any time.
     */
    private fun recreateXenossBanner(bid: Bid): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner<L> {
        destroyRenderer()
        // Stored before the renderer exists, so events it fires right away already carry this
        // bid's data.
        sdkEvents = bid.ext?.sdkEvents
        bUrlData = bid.burl?.let { BUrlData(it, bid.price) }
        val banner = createAdRenderer(activity, customUserEventBuilderService, bid)
        // Renderer show errors and clicks are mapped to publisher callbacks; completion status is
        // ignored for banners.
        banner.adShowListener = createAdShowListener(object : VastAdShowListener {
            override fun onShowError() {
                trackedListener?.onAdShowFailed(MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR))
            }

            override fun onClick() {
                trackedListener?.onAdClicked(createAdInfo(adUnitId))
            }

            override fun onVastCompletionStatus(skipped: Boolean) {}
        })
        addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        renderer = banner
        // Loops for the renderer's whole life, and each display cycle reports exactly one success
        // and one hidden. For example, displaying true, then false, then true gives success,
        // hidden, success.
        displayJob = scope.launch {
            while (true) {
                banner.isAdDisplaying().first { it }
                // With verification on, success also waits until this view is visible; each cycle
                // makes a new visibility tracker.
                if (verifyBannerVisible) ViewVisibilityTracker().isVisibleFlow(this@BannerImpl).first { it }
                _isViewShown.value = true
                trackedListener?.onAdShowSuccess(createAdInfo(adUnitId))
                // Hidden is only reported after a success for the same cycle.
                banner.isAdDisplaying().first { !it }
                _isViewShown.value = false
                trackedListener?.onAdHidden(createAdInfo(adUnitId))
            }
        }
        return banner
    }

    private fun destroyRenderer() {
        // Cancelling first means a replaced or destroyed renderer gets no onAdHidden; only
        // isViewShown is reset below.
        displayJob?.cancel()
        renderer?.let {
            it.destroy()
            removeView(it)
        }
        renderer = null
        _isViewShown.value = false
    }

    /**
     * Tears down the renderer first, then cancels the shared scope.
     */
    override fun destroy() {
        destroyRenderer()
        scope.cancel()
    }
}
