/*
 * Draws the replay icon button inside TrackableButton, which is given the REPLAY type and the
 * onButtonRendered callback. TrackableButton hands a modifier to its content lambda. A click runs
 * the replay action and then any extra action. The click lambda is remembered, keyed on both
 * callbacks, so it is only rebuilt when one of them changes. canReplay is passed to
 * GenericIconButton as its isPlaying argument.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Content of the replay button's animated visibility (see [defaultReplayButton]).
 */
@Composable
internal fun defaultReplayButtonContent(
    onButtonRendered: (Button) -> Unit,
    icon: Painter,
    onReplay: () -> Unit,
    extraOnClick: (() -> Unit)?,
    canReplay: Boolean,
    color: Color,
    size: DpSize,
    iconSize: DpSize,
    backgroundShape: Shape,
    backgroundColor: Color,
) {

        // The modifier from TrackableButton is applied to GenericIconButton, so whatever it
        // attaches acts on the icon button itself.
        TrackableButton(
            buttonType = Button.ButtonType.REPLAY,
            onButtonRendered = onButtonRendered,
        ) { modifier ->
            GenericIconButton(
                modifier = modifier,
                painter = icon,
                onClick = remember(onReplay, extraOnClick) {
                    {
                        // Replay runs before the optional extra action, so the extra action sees
                        // the replay already requested.
                        onReplay()
                        extraOnClick?.invoke()
                    }
                },
                isPlaying = canReplay,
                color = color,
                size = size,
                iconSize = iconSize,
                backgroundShape = backgroundShape,
                backgroundColor = backgroundColor,
            )
        }
}
