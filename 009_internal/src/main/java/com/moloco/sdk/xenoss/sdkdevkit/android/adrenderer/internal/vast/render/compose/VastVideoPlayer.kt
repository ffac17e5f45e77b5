/*
 * Shows a VAST video in Compose by wrapping a VideoPlayer tied to the current context and
 * lifecycle, and hosting its player view through AndroidView. The player's isPlaying, progress and
 * error flows are collected on the main dispatcher and passed to the caller's latest callbacks.
 * Three keyed effects push source and seek, play state, and mute into the player. Disposal cancels
 * collection, destroys the player, then reports that playback has stopped.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer.VideoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Main dispatcher shared by the collection scope and every effect, so all player calls run on the
 * main thread.
 */
private val DispatcherMain: MainCoroutineDispatcher = Dispatchers.Main

@Suppress("LongMethod")
@Composable
internal fun VastVideoPlayer(
    uri: String,
    play: ValueWrapper<Boolean>,
    seekToMillis: ValueWrapper<Long>,
    isMute: Boolean,
    isPlaying: (Boolean) -> Unit,
    onProgressChanged: (PlaybackProgress) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    val lifecycle: Lifecycle = lifecycleOwner.lifecycle
    // Rebuilt only when context or lifecycle changes; a new instance restarts every effect keyed
    // on it, and the old instance is destroyed in onDispose.
    val videoPlayer = remember(context, lifecycle) {
        VideoPlayer(
            context = context,
            lifecycle = lifecycle,
        )
    }

    val coroutineScope = rememberCoroutineScope { DispatcherMain }

    // Keep the lambdas up to date.
    val isPlayingUpdated by rememberUpdatedState(isPlaying)
    val onProgressChangedUpdated by rememberUpdatedState(onProgressChanged)
    val onErrorUpdated by rememberUpdatedState(onError)

    DisposableEffect(key1 = videoPlayer) {
        val isPlayingJob = videoPlayer.isPlaying.onEach { isPlaying ->
            isPlayingUpdated(isPlaying)
            // The screen is kept awake only while playing; if there is no view, no flag is set.
            videoPlayer.playerView?.keepScreenOn = isPlaying
        }.launchIn(coroutineScope)
        val onProgressChangedJob = videoPlayer.playbackProgress.onEach { progress ->
            onProgressChangedUpdated(progress)
        }.launchIn(coroutineScope)
        // Null stands for no error, so only actual messages reach onError.
        val onErrorJob = videoPlayer.lastError.filterNotNull().onEach {
            onErrorUpdated(it)
        }.launchIn(coroutineScope)

        onDispose {
            isPlayingJob.cancel()
            onProgressChangedJob.cancel()
            onErrorJob.cancel()
            videoPlayer.destroy()
            // Reported after destroy so the caller is not left believing playback continues.
            isPlayingUpdated(false)
        }
    }

    // Runs on first composition and again whenever uri or the seek wrapper changes key: it loads
    // the source, seeks, then reapplies the current play value to the new source.
    LaunchedEffect(videoPlayer, uri, seekToMillis) {
        withContext(DispatcherMain) {
            videoPlayer.setUriSource(uri)
            videoPlayer.seekTo(position = seekToMillis.value)
            videoPlayer.playOrPause(play)
        }
    }

    // Reruns when the play wrapper changes key; this may repeat the call made after loading, but
    // each call reads play.value afresh.
    LaunchedEffect(videoPlayer, play) {
        withContext(DispatcherMain) {
            videoPlayer.playOrPause(play)
        }
    }

    LaunchedEffect(videoPlayer, isMute) {
        withContext(DispatcherMain) {
            videoPlayer.setMute(isMute)
        }
    }

    // Nothing is drawn while playerView is null; factory adds the view once, filling a FrameLayout
    // that takes the caller's modifier.
    videoPlayer.playerView?.let {
        AndroidView(
            factory = { context ->
                FrameLayout(context).also { layout ->
                    layout.addView(
                        it,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
            },
            modifier = modifier,
        )
    }
}

/**
 * Reads the wrapped value at call time: true plays, false pauses.
 */
private fun VideoPlayer.playOrPause(play: ValueWrapper<Boolean>) {
    if (play.value) play() else pause()
}
