/*
 * Supplies the native-video play/pause control as a composable lambda on a BoxScope. The caller
 * passes the playing state and a click callback. The button sits at the box's bottom center with
 * 4.dp padding and crossfades its icon whenever isPlaying changes.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton

internal object ComposableSingletonsNativeVideoPlaybackControlUI {
    // Play/pause button at the bottom center, crossfading between the two icons.
    internal val `lambda-1`: @Composable BoxScope.(Boolean, () -> Unit) -> Unit = { isPlaying, onPlayPauseClick ->
        val modifier = Modifier.align(Alignment.BottomCenter).padding(4.dp)
        Crossfade(targetState = isPlaying, modifier = modifier) {
            // Uses the crossfade's own state rather than the outer isPlaying, so each fading layer
            // keeps its icon: true shows pause, false shows play.
            val iconResId =
                if (it) R.drawable.moloco_twotone_pause_24 else R.drawable.moloco_twotone_play_arrow_24
            // Clicks go straight to the caller's callback, so the icon changes only when a new
            // isPlaying is passed in.
            GenericIconButton(
                icon = painterResource(iconResId),
                onClick = onPlayPauseClick,
                iconDescription = "play/pause",
                tint = Color.White
            )
        }
    }
}
