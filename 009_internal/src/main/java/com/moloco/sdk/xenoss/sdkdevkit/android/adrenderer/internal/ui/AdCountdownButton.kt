/*
 * Builds a configured composable that draws an ad countdown button inside a Box and switches it to
 * a final, clickable form once the countdown ends. Layout and style are fixed when the factory is
 * called, while countdown state, visibility and callbacks arrive on each call of the returned
 * lambda.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.TrackableButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction

@Composable
internal fun adCountdownButton(
    alignment: Alignment,
    padding: PaddingValues,
    color: Color,
    size: DpSize,
    fontSize: TextUnit,
    showCountdown: Boolean,
    afterCountdownButtonPart: CountdownButtonPart,
    buttonType: UserInteraction.Button.ButtonType,
    extraOnClick: (() -> Unit)?
): @Composable() (BoxScope.(Int, Boolean, Boolean, () -> Unit, (UserInteraction.Button) -> Unit) -> Unit) {
    // Lambda arguments, in order: seconds remaining, whether the countdown has finished, whether
    // the button is shown, the click callback, and the callback that receives the rendered button.
    return { secondsLeft, afterCountdown, buttonVisible, interactionCallback, interactionAttributionCallback ->
        AnimatedVisibility(
            modifier = Modifier
                .align(alignment)
                .displayCutoutPadding()
                .padding(padding),
            visible = buttonVisible
        ) {
            // The modifier supplied by TrackableButton must reach CountdownButton, and its
            // rendered button is reported through interactionAttributionCallback.
            TrackableButton(
                modifier = Modifier,
                buttonType = buttonType,
                onButtonRendered = interactionAttributionCallback
            ) { modifier ->
                val buttonPart = if (afterCountdown) {
                    afterCountdownButtonPart
                } else {
                    // While counting down, for example at 5 seconds left, this shows Countdown(5,
                    // showCountdown).
                    CountdownButtonPart.Countdown(secondsLeft, showCountdown)
                }
                // The button is clickable only after the countdown, and a click runs
                // interactionCallback before extraOnClick.
                CountdownButton(
                    part = buttonPart,
                    modifier = modifier,
                    onClick = {
                        interactionCallback()
                        extraOnClick?.invoke()
                    },
                    clickable = afterCountdown,
                    color = color,
                    size = size,
                    fontSize = fontSize
                )
            }
        }
    }
}
