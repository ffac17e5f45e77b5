/*
 * Draws an icon button that shows one of two painters depending on the mute flag, asks the caller
 * to flip that flag when clicked, and reports the button's layout and type. The mute state itself
 * is owned by the caller: this code only reads it and requests the opposite value through
 * onMuteChange. Two remembered callbacks do the reporting. One runs when
 * buttonGlobalPositionModifier reports a new position, and the other runs on click. Both are keyed
 * on mute, so they are rebuilt after each toggle instead of keeping an old value.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Content of the mute button's animated visibility (see [defaultMuteButton]); the button's last
 * layout is kept by the caller ([muteButtonLayout], [onMuteButtonLayout]).
 */
@Composable
internal fun defaultMuteButtonContent(
    mute: Boolean,
    muteIcon: Painter,
    unmuteIcon: Painter,
    muteButtonLayout: Button,
    onMuteButtonLayout: (Button) -> Unit,
    onButtonReplaced: (Button, Button.ButtonType) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    extraOnClick: (() -> Unit)?,
    isPlaying: Boolean,
    color: Color,
    size: DpSize,
    iconSize: DpSize,
    backgroundShape: Shape,
    backgroundColor: Color,
) {
        val icon = if (mute) muteIcon else unmuteIcon

        // Keeps the tracked layout of the mute button up to date.
        val onButtonPositioned = remember(onMuteButtonLayout, onButtonReplaced, mute) {
            { newButton: Button ->
                onMuteButtonLayout(newButton)
                // The reported type matches the current state, so a positioned button with mute
                // true is reported as MUTE.
                onButtonReplaced(newButton, if (mute) Button.ButtonType.MUTE else Button.ButtonType.UNMUTE)
            }
        }

        // The keys include muteButtonLayout and extraOnClick, so a click always uses the latest
        // stored layout and extra action.
        val onClick = remember(onMuteChange, mute, muteButtonLayout, onButtonReplaced, extraOnClick) {
            {
                // For example, with mute false this requests true and reports MUTE. The icon only
                // changes once the caller recomposes with the new flag.
                onMuteChange(!mute)
                // Reports the type for the state after the toggle, using the last known layout.
                onButtonReplaced(muteButtonLayout, if (!mute) Button.ButtonType.MUTE else Button.ButtonType.UNMUTE)
                extraOnClick?.invoke()
                // The safe call above gives Unit?, so this explicit Unit keeps the lambda's type
                // as () -> Unit.
                Unit
            }
        }

        GenericIconButton(
            painter = icon,
            onClick = onClick,
            modifier = buttonGlobalPositionModifier(
                Modifier,
                muteButtonLayout,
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
