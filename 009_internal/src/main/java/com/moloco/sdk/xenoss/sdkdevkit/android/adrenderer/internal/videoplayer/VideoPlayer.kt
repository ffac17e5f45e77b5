/*
 * Builds the video player for the renderer, always starting from a SimplifiedExoPlayer tied to the
 * given lifecycle. If asked, it wraps that player so playback follows whether the player's view is
 * visible on screen.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.SimplifiedExoPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VideoPlayer

internal fun VideoPlayer(
    context: Context,
    lifecycle: Lifecycle,
    controlPlaybackDependingOnPlayerVisibility: Boolean = false,
): VideoPlayer {
    return SimplifiedExoPlayer(context, lifecycle).let {
        // When the flag is set, a play request made while the view is hidden waits in the wrapper
        // until the view shows. The default of false returns the bare player.
        if (controlPlaybackDependingOnPlayerVisibility) {
            VisibilityAwareVideoPlayer(it, ViewVisibilityTracker())
        } else {
            it
        }
    }
}
