/*
 * Supplies VideoPlayerHost with ad players. Each request builds a new VideoPlayer bound to the
 * caller's lifecycle and wraps it in VisibilityAwarePlayer, which uses the tracker held by this
 * factory.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer.AdPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer.VideoPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer.VisibilityAwarePlayer

/**
 * Every player this factory creates shares the same context, streaming flag and
 * ViewVisibilityTracker.
 */
internal class VideoPlayerFactory(
    private val context: Context,
    private val isStreamingEnabled: Boolean,
    private val viewVisibilityTracker: ViewVisibilityTracker,
) : VideoPlayerHost.VideoPlayerProvider {
    override fun createVideoPlayer(lifecycle: Lifecycle): AdPlayer {
        // Nothing is cached: each call creates a separate VideoPlayer, with its ExoPlayer provider
        // fetched from ServiceLocator and a recorder that has no mediation set.
        val videoPlayer = VideoPlayer(
            context = context,
            isStreamingEnabled = isStreamingEnabled,
            exoPlayerProvider = ServiceLocator.VideoPlayerModule.exoPlayerProvider(),
            lifecycle = lifecycle,
            metricsRecorder = MetricsRecorder.withNoMediation()
        )

        // Callers receive the wrapper rather than the raw VideoPlayer.
        return VisibilityAwarePlayer(videoPlayer, viewVisibilityTracker)
    }
}
