/*
 * Turns a view's on-screen state into a flow of booleans: it polls while the view is attached and
 * sends false while it is not. conflateDistinctMain then keeps only changes and runs the view
 * reads on the main thread.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/**
 * Tells whether a view is on screen: attached, shown, and with some of it inside the window.
 */
internal interface ViewVisibilityTracker {
    fun isVisibleFlow(view: View): Flow<Boolean>
}

internal fun ViewVisibilityTracker(): ViewVisibilityTracker = ViewVisibilityTrackerImpl()

private const val VISIBILITY_CHECK_INTERVAL_MILLIS = 250L

/**
 * Sends the view's visibility while it is attached (checked every 250 ms), and false while it is
 * not.
 */
internal suspend fun ProducerScope<Boolean>.collectLatestIsAttachedWindow(view: View) {
    var checks: kotlinx.coroutines.Job? = null
    fun startChecks() {
        // Cancels any earlier polling job, so at most one runs per attach.
        checks?.cancel()
        checks = launch {
            val rect = Rect()
            while (true) {
                // Visible means shown along with its ancestors and having a visible rect of
                // nonzero width and height; a view clipped fully out of the window fails
                // getGlobalVisibleRect.
                send(view.isShown && view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0)
                delay(VISIBILITY_CHECK_INTERVAL_MILLIS)
            }
        }
    }
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = startChecks()

        override fun onViewDetachedFromWindow(v: View) {
            checks?.cancel()
            // Uses trySend because the listener callback cannot suspend.
            trySend(false)
        }
    }
    view.addOnAttachStateChangeListener(listener)
    if (view.isAttachedToWindow) startChecks() else send(false)
    // Keeps the producer open until collection stops, then removes the listener.
    awaitClose { view.removeOnAttachStateChangeListener(listener) }
}

/**
 * Only changes, the latest first, collected on the main thread (views are read there).
 */
internal fun <T> Flow<T>.conflateDistinctMain(): Flow<T> = conflate().distinctUntilChanged().flowOn(Dispatchers.Main)
