/*
 * Shows a still frame of the local video on top of the player while `isCompleted` is true, and
 * hides it again when the flow turns false. The view's coroutine scope lives only between attach
 * and detach, and it collects `isCompleted` through `CompletionCollector`. The first true value
 * launches a single extraction at the position given by `freezePositionProvider`. The resulting
 * bitmap is cached in `capturedFrame`, so later true values reuse it without extracting again.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.SchedulerHub
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A View that displayed above the video during the
 * freeze state and hidden when playback resumes.
 */
@SuppressLint("ViewConstructor")
internal class FreezeFrameOverlay(
    context: Context,
    private val localMediaResourcePath: String,
    private val freezePositionProvider: () -> Long,
    private val isCompleted: StateFlow<Boolean>,
    private val frameExtractor: FrameExtractor = DefaultFrameExtractor(),
    private val dispatcher: CoroutineContext = SchedulerHub.dispatchers().mainImmediate,
) : ImageView(context) {

    /**
     * Non-null only while attached; when it is null, `showCapturedFrame` cannot start an
     * extraction.
     */
    private var scope: CoroutineScope? = null

    @VisibleForTesting
    internal var capturedFrame: Bitmap? = null
        private set
    /**
     * Stops repeated true values from launching a second extraction while one is still running.
     */
    private var extractionPending: Boolean = false

    /**
     * The overlay ignores touches, focus and accessibility, and stays invisible until a frame is
     * shown.
     */
    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        scaleType = ScaleType.FIT_CENTER
        visibility = INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new `Job` on each attach lets the view start again after a detach cancelled the old
        // scope. Because `StateFlow` replays its current value, a completion that is already true
        // is handled as soon as the view attaches.
        scope = CoroutineScope(Job() + dispatcher).also {
            it.launch {
                isCompleted.collect(CompletionCollector(this@FreezeFrameOverlay))
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope?.cancel()
        scope = null
        // A cancelled extraction may never reach its own reset, so the flag is cleared here to let
        // the next attach extract again.
        extractionPending = false
    }

    /**
     * Show the captured freeze frame. If no cached frame is available, trigger extraction
     * in the background and do nothing.
     */
    private fun showCapturedFrame() {
        val cached = capturedFrame
        if (cached != null) {
            setImageBitmap(cached)
            visibility = VISIBLE
            return
        }

        // No cached frame — trigger extraction if not already in progress.
        if (extractionPending) return

        // Before attach or after detach there is no scope, so nothing is launched and the overlay
        // stays hidden.
        val scope = scope ?: return
        extractionPending = true
        scope.launch {
            val bitmap = frameExtractor.extractFrame(
                mediaResourcePath = localMediaResourcePath,
                positionMs = freezePositionProvider(),
            )
            // Cleared before the result checks so that a null bitmap can be retried on a later
            // true value.
            extractionPending = false
            if (bitmap == null) {
                MolocoLogger.info(TAG, "[freeze] no frame extracted \u2014 overlay stays hidden")
                return@launch
            }
            // If completion became false during extraction, the bitmap is dropped without caching,
            // and the next true value extracts again.
            if (!isCompleted.value) return@launch

            capturedFrame = bitmap
            setImageBitmap(bitmap)
            visibility = VISIBLE
        }
    }

    /** Hide the freeze overlay and set visibility to INVISIBLE. */
    private fun hide() {
        visibility = INVISIBLE
    }

    /**
     * Maps each collected value to a view action: true shows the frame and false hides the
     * overlay.
     */
    private class CompletionCollector(private val view: FreezeFrameOverlay) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            if (value) {
                view.showCapturedFrame()
            } else {
                view.hide()
            }
        }
    }

    companion object {
        private const val TAG = "FreezeFrameOverlay"
    }
}
