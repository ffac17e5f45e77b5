/*
 * Builds a playback control slot: the returned BoxScope lambda turns a click into either a replay
 * or a play/pause toggle, based on play state and progress, and hands that handler to a content
 * composable. The default content shows a gray clickable text label.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress

/**
 * The click handler is remembered against progress, both callbacks and isPlaying, so it is rebuilt
 * whenever any of them change.
 */
@Composable
fun defaultPlaybackControl(
    content: @Composable (BoxScope, isPlaying: Boolean, onClick: () -> Unit) -> Unit = DefaultPlaybackControlTextUI,
): @Composable BoxScope.(
    isPlaying: Boolean,
    playbackProgress: PlaybackProgress,
    onShouldPlay: (Boolean) -> Unit,
    onShouldReplay: () -> Unit,
) -> Unit = { isPlaying, progress, onShouldPlay, onShouldReplay ->
    val onClick =
        remember(progress, onShouldReplay, onShouldPlay, isPlaying) {
            {
                // Once progress is Finished, a click asks for a replay whatever isPlaying says.
                // Otherwise it requests the opposite state, e.g. isPlaying true sends
                // onShouldPlay(false).
                when (progress) {
                    is PlaybackProgress.Finished -> onShouldReplay()
                    else -> onShouldPlay(!isPlaying)
                }
            }
        }

    content(this, isPlaying, onClick)
}

// Default playback control: a clickable "Play"/"Pause" text.
val DefaultPlaybackControlTextUI =
    @Composable { _: BoxScope, isPlaying: Boolean, onClick: () -> Unit ->
        val text = if (isPlaying) "Pause" else "Play"
        // Padding comes before background and clickable, so the 4 dp margin stays unpainted and
        // outside the click area.
        Text(
            modifier =
                Modifier
                    .padding(4.dp)
                    .background(Color.Gray)
                    .clickable(onClick = onClick),
            color = Color.White,
            text = text,
        )
    }
