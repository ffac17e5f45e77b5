/*
 * Draws the default progress bar by passing the playing flag, progress and color straight to
 * VastProgressBar, with no state or logic of its own.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress

@Composable
internal fun defaultProgressBarContent(
    isPlaying: Boolean,
    progress: PlaybackProgress,
    color: Color,
) {
        VastProgressBar(
            isPlaying = isPlaying,
            progress = progress,
            color = color,
        )
}
