package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.GenericIconButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

internal class DefaultReplayButtonContent(
    private val onButtonRendered: (Button) -> Unit,
    private val icon: Painter,
    private val onReplay: () -> Unit,
    private val extraOnClick: (() -> Unit)?,
    private val canReplay: Boolean,
    private val color: Color,
    private val size: DpSize,
    private val iconSize: DpSize,
    private val backgroundShape: Shape,
    private val backgroundColor: Color,
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {

        // The modifier from TrackableButton must reach GenericIconButton, which reports this
        // button as REPLAY through onButtonRendered. canReplay is passed as the button's
        // isPlaying.
        TrackableButton(
            buttonType = Button.ButtonType.REPLAY,
            onButtonRendered = onButtonRendered,
        ) { modifier ->
            GenericIconButton(
                modifier = modifier,
                painter = icon,
                onClick = remember(onReplay, extraOnClick) {
                    {
                        // Replay runs before the optional extra click handler. The lambda is
                        // remembered and rebuilt only when either callback changes.
                        onReplay()
                        // A null extraOnClick is skipped.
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
}
