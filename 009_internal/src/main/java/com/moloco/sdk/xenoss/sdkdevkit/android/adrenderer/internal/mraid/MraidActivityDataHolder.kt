/*
 * Process-wide slots through which a fullscreen controller, its Activity and an optional
 * view-building function are handed from one component to another. The controller and Activity are
 * held weakly, so reads return null once either has been collected, while the renderer is held
 * strongly until it is replaced. No field is volatile or locked.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Static holder for weak references to the fullscreen controller and its Activity, so the
 * Activity can pick up the controller from here without holding a strong reference to it.
 */

internal object MraidActivityDataHolder {
    /**
     * Starts as an empty reference, so weakController reads null before the first assignment.
     */
    private var _weakController: WeakReference<MraidFullscreenController?> = WeakReference(null)
    private var _weakActivity: WeakReference<Activity?> = WeakReference(null)

    var weakController: MraidFullscreenController?
        get() = _weakController.get()
        set(value) {
            // Each write swaps in a fresh WeakReference, and writing null simply leaves an empty
            // one.
            _weakController = WeakReference(value)
        }

    var weakActivity: Activity?
        get() = _weakActivity.get()
        set(value) {
            _weakActivity = WeakReference(value)
        }

    /**
     * Builds a View around the given WebView from the close delay, the canClose flow and the two
     * callbacks. It stays null until setMraidRenderer supplies one.
     */
    private var _mraidRenderer: ((
        context: Context,
        webView: WebView,
        closeDelaySeconds: Int,
        canClose: MutableStateFlow<Boolean>,
        onButtonRendered: (Button) -> Unit,
        onClose: () -> Unit,
    ) -> View)? = null
    val mraidRenderer get() = _mraidRenderer
    fun setMraidRenderer(
        renderer: ((
            context: Context,
            webView: WebView,
            closeDelaySeconds: Int,
            canClose: MutableStateFlow<Boolean>,
            onButtonRendered: (Button) -> Unit,
            onClose: () -> Unit,
        ) -> View)?,
    ) { _mraidRenderer = renderer }
}
