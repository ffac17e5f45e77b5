/*
 * Draws a thin rounded progress bar whose filled width follows an animated ratio from 0 to 1. Two
 * helpers turn a PlaybackProgress into a starting ratio and the milliseconds left. While playing,
 * the bar animates linearly to full over that remaining time, so it keeps moving between progress
 * updates. Each new progress value or play state restarts that effect.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress

import kotlin.ranges.coerceAtLeast

@Composable
fun VastProgressBar(
    isPlaying: Boolean,
    progress: PlaybackProgress,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colors.primary
) {
    val cornerRadius = 4.dp.value

    // Created once from the first progress, because remember has no keys; later values reach it
    // only through snapTo in the effect below.
    val progressRatio = remember {
        Animatable(getAsRatio(progress))
    }

    // Jump to the current position, then animate linearly to the end over the remaining time while playing.
    LaunchedEffect(progress, isPlaying) {
        progressRatio.snapTo(getAsRatio(progress))

        if (isPlaying) {
            progressRatio.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = getRemainingMillis(progress),
                    easing = LinearEasing
                )
            )
        } else {
            // While paused, this halts any running animation and leaves the bar at the position
            // just snapped to.
            progressRatio.stop()
        }
    }

    Box(
        modifier = modifier
            .height(4.dp)
            .drawBehind {
                // Fill width is the ratio times the box width, at full height; for example, 0.25
                // on a 200px-wide box fills 50px.
                drawRoundRect(
                    color = color,
                    size = Size(progressRatio.value * size.width, size.height),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
            }
    )
}

/**
 * For example, 30000 of 60000 ms gives 0.5. A zero total gives 0 instead of dividing by zero, and
 * a position past the end is capped at 1.
 */
private fun getAsRatio(progress: PlaybackProgress): Float = when (progress) {
    is PlaybackProgress.Finished -> 1f
    is PlaybackProgress.Position -> if (progress.totalDurationMillis == 0L) {
        0f
    } else {
        (progress.currentPositionMillis.toDouble() / progress.totalDurationMillis).toFloat().coerceAtMost(1f)
    }
    PlaybackProgress.NotAvailable -> 0f
}

/**
 * For example, 60000 total and 45000 current gives a 15000 ms animation. A position past the end
 * clamps to 0.
 */
private fun getRemainingMillis(progress: PlaybackProgress): Int = when (progress) {
    is PlaybackProgress.Finished -> 0
    is PlaybackProgress.Position ->
        if (progress.totalDurationMillis == 0L)
            0
        else
            (progress.totalDurationMillis - progress.currentPositionMillis)
                .toInt()
                .coerceAtLeast(0)

    PlaybackProgress.NotAvailable -> 0
}

/**
 * With NotAvailable while playing, the bar snaps to 0 and then animates to 1 over 0 ms, so it
 * shows as full.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun Preview() {
    MaterialTheme {
        VastProgressBar(
            isPlaying = true,
            progress = PlaybackProgress.NotAvailable
        )
    }
}
