/*
 * Wraps a Media3 ExoPlayer for ad video. Callers set a URI, seek, play, pause and mute, and read
 * back playing state, progress and the last error as state flows. Player callbacks and a 100 ms
 * polling coroutine feed progress, which ends as Finished when playback ends. The requested play
 * state is kept apart from playWhenReady, so a lifecycle pause can stop the video and a resume
 * restores only what was asked for. destroy must be the last call; it detaches the view and
 * releases the player.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays one video at a time. All calls are made on the main thread.
 */
interface VideoPlayer : Destroyable {
    val isPlaying: StateFlow<Boolean>
    val playbackProgress: StateFlow<PlaybackProgress>
    /** The last playback error, null while there is none. */
    val lastError: StateFlow<String?>
    val playerView: View?

    fun setUriSource(uri: String)
    fun seekTo(position: Long)
    fun play()
    fun pause()
    fun setMute(mute: Boolean)
}

/**
 * Progress is polled this often while the video plays, so a progress bar moves in steps of about
 * 100 ms.
 */
private const val PROGRESS_INTERVAL_MILLIS = 100L

/**
 * A [VideoPlayer] on Media3 ExoPlayer, shown in a controller-less PlayerView. It pauses while
 * [lifecycle] is paused and plays on when it resumes, if it was playing.
 */
internal class SimplifiedExoPlayer(
    context: Context,
    private val lifecycle: Lifecycle,
) : VideoPlayer {
    private val scope = MainScope()
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(
        context,
        DefaultRenderersFactory(context).forceDisableMediaCodecAsynchronousQueueing(),
    ).build()

    override val playerView: View = PlayerView(context).apply {
        // No built-in controls, so play, pause and mute go only through this class.
        useController = false
        player = exoPlayer
    }

    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _playbackProgress = MutableStateFlow<PlaybackProgress>(PlaybackProgress.NotAvailable)
    override val playbackProgress: StateFlow<PlaybackProgress> = _playbackProgress

    private val _lastError = MutableStateFlow<String?>(null)
    override val lastError: StateFlow<String?> = _lastError

    /**
     * Last URI given, so setting the same one again does not reload the media.
     */
    private var uri: String? = null
    /**
     * What the caller last asked for, kept apart from playWhenReady so a lifecycle pause does not
     * lose it.
     */
    private var shouldPlay = false
    /**
     * The polling coroutine; at most one runs, since starting a new one cancels the old.
     */
    private var progressJob: Job? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
            // On stopping, one last position is reported so a bar shows where playback halted.
            if (isPlaying) startProgressUpdates() else reportProgress()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Polling is cancelled before Finished is set, so no later position can overwrite it.
            if (playbackState == Player.STATE_ENDED) {
                progressJob?.cancel()
                _playbackProgress.value = PlaybackProgress.Finished
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Stored as "error code name: message", and cleared only when a new URI is set.
            _lastError.value = "${error.errorCodeName}: ${error.message}"
        }
    }

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // A pause leaves shouldPlay untouched, so resume restarts playback only if play was
            // the last request.
            Lifecycle.Event.ON_PAUSE -> exoPlayer.playWhenReady = false
            Lifecycle.Event.ON_RESUME -> exoPlayer.playWhenReady = shouldPlay
            else -> {}
        }
    }

    init {
        exoPlayer.addListener(listener)
        // Both are removed again in destroy.
        lifecycle.addObserver(lifecycleObserver)
    }

    private fun startProgressUpdates() {
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                reportProgress()
                delay(PROGRESS_INTERVAL_MILLIS)
            }
        }
    }

    private fun reportProgress() {
        val duration = exoPlayer.duration
        // Skipped once playback has ended, so Finished stays, and while the duration is unknown,
        // which ExoPlayer reports as a negative value.
        if (exoPlayer.playbackState == Player.STATE_ENDED || duration <= 0) return
        // The position is capped at the duration; for example, 10,250 ms into a 10,000 ms clip is
        // reported as 10,000 of 10,000.
        _playbackProgress.value = PlaybackProgress.Position(exoPlayer.currentPosition.coerceAtMost(duration), duration)
    }

    override fun setUriSource(uri: String) {
        if (this.uri == uri) return
        this.uri = uri
        // Cleared so lastError refers only to the new media.
        _lastError.value = null
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
        exoPlayer.prepare()
    }

    override fun seekTo(position: Long) {
        exoPlayer.seekTo(position)
        // Seeking after the end resets progress to NotAvailable, so a replayed video is not
        // reported as Finished; new positions follow once it plays.
        if (exoPlayer.playbackState == Player.STATE_ENDED || _playbackProgress.value is PlaybackProgress.Finished) {
            _playbackProgress.value = PlaybackProgress.NotAvailable
        }
    }

    override fun play() {
        shouldPlay = true
        // When called while the lifecycle is below RESUMED, the video waits, and the ON_RESUME
        // handler starts it.
        exoPlayer.playWhenReady = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    override fun pause() {
        shouldPlay = false
        exoPlayer.playWhenReady = false
    }

    override fun setMute(mute: Boolean) {
        // Mute sets the volume to zero and unmute restores full volume; playback itself is not
        // touched.
        exoPlayer.volume = if (mute) 0f else 1f
    }

    /**
     * Polling stops first, then the observer and listener are removed and the view detached before
     * the player is released, so no callback reaches a released player.
     */
    override fun destroy() {
        scope.cancel()
        lifecycle.removeObserver(lifecycleObserver)
        exoPlayer.removeListener(listener)
        (playerView as PlayerView).player = null
        exoPlayer.release()
    }
}
