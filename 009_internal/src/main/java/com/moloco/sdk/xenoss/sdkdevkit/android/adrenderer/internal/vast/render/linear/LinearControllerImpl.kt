package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import androidx.compose.ui.geometry.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import kotlin.ranges.coerceAtLeast

val NO_POSITION: Position = with(ScreenUtils) { Offset.Zero.toPosition() }

private fun LongRange.remainingSeconds(): Int {
    // Truncates to whole seconds, e.g. 500..3499 gives 2; an inverted range gives 0.
    return ((last - first) / 1000).coerceAtLeast(0).toInt()
}

// The range is in percents of the total duration.
private fun IntRange.remainingSeconds(durationMillis: Int): Int {
    val remainingPercents = (last - first).coerceAtLeast(0)
    // E.g. 25..75 of 30000 ms: 50 * 30000 / 100.0 / 1000 = 15 seconds.
    return ((remainingPercents * durationMillis) / 100.0 / 1000).toInt()
}
