/*
 * Gives every renderer banner one load-then-display lifecycle on top of a FrameLayout. load
 * forwards to the subclass's adLoader and, on success, calls prepareAdViewForDisplay before
 * telling the caller. The subclass then passes its view to setAdView, which makes it the only
 * child. isAdDisplaying combines the current ad view with the layout's on-screen visibility, and
 * destroy clears the view and cancels the banner's scope, which also stops that combined flow.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * A banner of the renderer: a View that loads its ad through [adLoader], then shows the view that
 * [prepareAdViewForDisplay] sets. It is displaying while that view is set and the banner is on
 * screen.
 */
abstract class Banner<L : VastAdShowListener>(context: Context) : FrameLayout(context), AdLoad, AdDisplayState, Destroyable {
    /**
     * A main-thread scope owned by the banner. destroy cancels it, so nothing launched in it runs
     * after destroy.
     */
    val scope: CoroutineScope = MainScope()

    abstract val creativeType: CreativeType?

    abstract val adLoader: AdLoad

    var adShowListener: L? = null

    private val adView = MutableStateFlow<View?>(null)

    /**
     * Started eagerly in scope when the banner is constructed, with false as the first value. For
     * example, a view set on a banner that is off screen gives false until the visibility flow
     * emits true.
     */
    private val isDisplaying: StateFlow<Boolean> =
        combine(adView, ViewVisibilityTracker().isVisibleFlow(this)) { view, visible -> view != null && visible }
            .stateIn(scope, SharingStarted.Eagerly, false)

    override fun isAdDisplaying(): StateFlow<Boolean> = isDisplaying

    override val isLoaded: StateFlow<Boolean>
        get() = adLoader.isLoaded

    /**
     * Loads the ad; once it is loaded, the ad's view is prepared.
     */
    override fun load(timeout: Duration, listener: AdLoad.Listener?) {
        adLoader.load(timeout, object : AdLoad.Listener {
            override fun onLoad() {
                // Preparation comes before the caller's onLoad, so the caller hears of the load
                // only after the subclass has had its chance to set the view.
                prepareAdViewForDisplay()
                listener?.onLoad()
            }

            override fun onLoadError() {
                listener?.onLoadError()
            }
        })
    }

    /**
     * Builds the loaded ad's view and sets it with [setAdView], or tells [adShowListener] of the
     * error.
     */
    abstract fun prepareAdViewForDisplay()

    protected fun setAdView(view: View?) {
        // Removing all children first keeps at most one ad view. A view still attached to another
        // parent is detached first, because addView throws for a child that already has a parent.
        removeAllViews()
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // The flow is updated last, so isAdDisplaying sees the new view only once it is in the
        // layout; setting null turns displaying off.
        adView.value = view
    }

    override fun destroy() {
        // Clearing the view first makes displaying false before the scope is cancelled.
        setAdView(null)
        scope.cancel()
    }
}
