package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress

internal class DefaultProgressBarContent(
    private val isPlaying: Boolean,
    private val progress: PlaybackProgress,
    private val color: Color,
) {

    /**
     * Forwards only isPlaying, progress and color to VastProgressBar, so it can be shown as
     * AnimatedVisibility content.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        VastProgressBar(
            isPlaying = isPlaying,
            progress = progress,
            color = color,
        )
    }
}
