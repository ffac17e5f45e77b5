package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

internal class DefaultMuteButtonContent(
    private val mute: Boolean,
    private val muteIcon: Painter,
    private val unmuteIcon: Painter,
    private val muteButtonLayout: MutableState<Button?>,
    private val onButtonReplaced: (Button, Button.ButtonType) -> Unit,
    private val onMuteChange: (Boolean) -> Unit,
    private val extraOnClick: () -> Unit,
    private val isPlaying: Boolean,
    private val color: Color,
    private val size: DpSize,
    private val iconSize: DpSize,
    private val backgroundShape: Shape,
    private val backgroundColor: Color,
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        val icon = if (mute) muteIcon else unmuteIcon

        // Keeps the tracked layout of the mute button up to date.
        val onButtonPositioned = remember(muteButtonLayout, onButtonReplaced, mute) {
            { newButton: Button ->
                muteButtonLayout.value = newButton
                // The reported type matches the current state: mute true gives MUTE, as the mute
                // icon is shown.
                onButtonReplaced(newButton, if (mute) Button.ButtonType.MUTE else Button.ButtonType.UNMUTE)
            }
        }

        // Keyed on mute so the click lambda sees the current state; a stale capture would toggle
        // the wrong way.
        val onClick = remember(onMuteChange, mute, muteButtonLayout, onButtonReplaced, extraOnClick) {
            {
                onMuteChange(!mute)
                muteButtonLayout.value?.let {
                    // Reports the type for the state after the toggle, using the last known
                    // layout; skipped when no layout has been recorded yet.
                    onButtonReplaced(it, if (!mute) Button.ButtonType.MUTE else Button.ButtonType.UNMUTE)
                }
                // Runs last, after the mute change and the type report.
                extraOnClick()
            }
        }

        GenericIconButton(
            painter = icon,
            onClick = onClick,
            modifier = Modifier.buttonGlobalPositionModifier(
                muteButtonLayout.value,
                onButtonPositioned,
            ),
            isPlaying = isPlaying,
            contentDescription = "mute/unmute",
            color = color,
            size = size,
            iconSize = iconSize,
            backgroundShape = backgroundShape,
            backgroundColor = backgroundColor,
        )
    }
}
