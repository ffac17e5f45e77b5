package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer

import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VideoPlayer

// Without a view there is nothing to track, so it is never visible.
private fun ViewVisibilityTracker.isVisibleFlow(view: View?): Flow<Boolean> =
    view?.let {
        // Kotlin picks a matching member over this extension, so this does not recurse if the
        // tracker declares isVisibleFlow(View).
        isVisibleFlow(it)
    } ?: flowOf(false)

/**
 * Plays [player] only while its view is on screen: a play request made while it is hidden waits
 * until it shows.
 */
internal class VisibilityAwareVideoPlayer(
    private val player: VideoPlayer,
    viewVisibilityTracker: ViewVisibilityTracker,
) : VideoPlayer by player {
    private val scope = MainScope()
    private var shouldPlay = false
    private var isVisible = false

    init {
        viewVisibilityTracker.isVisibleFlow(player.playerView)
            .onEach {
                isVisible = it
                if (it && shouldPlay) player.play() else player.pause()
            }
            .launchIn(scope)
    }

    override fun play() {
        shouldPlay = true
        if (isVisible) player.play()
    }

    override fun pause() {
        shouldPlay = false
        player.pause()
    }

    override fun destroy() {
        scope.cancel()
        player.destroy()
    }
}
