/*
 * Compose building blocks for ad buttons and their countdown. ButtonTracker keeps the buttons
 * callers report through ButtonRecorder. GenericIconButton draws a plain icon button, and
 * CountdownButton draws either the remaining seconds or the button the countdown turns into.
 * LifecycleAwareCountdownState keeps those seconds in Compose state, with a saver so they survive
 * recreation.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

val DEFAULT_AD_BUTTON_PADDING = 12.dp
val DEFAULT_BUTTON_DP_SIZE = DpSize(30.dp, 30.dp)
val DEFAULT_FONT_SIZE: TextUnit = 14.sp
val DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE: Shape = CircleShape
/**
 * Half-transparent black, behind icons and the countdown circle.
 */
val DEFAULT_ICON_BUTTON_BACKGROUND_COLOR = Color.Black.copy(alpha = 0.5f)

/**
 * Records the buttons on screen, for the interaction data of clicks.
 */
interface ButtonRecorder {
    fun onButtonRendered(button: Button)
    fun onButtonUnRendered(buttonType: ButtonType)
}

/**
 * Keeps the last rendered button of each type until it is un-rendered.
 */
class ButtonTracker : ButtonRecorder {
    /**
     * Ordered by each type's first rendering. Re-rendering a type replaces its button but keeps
     * its place.
     */
    private val buttons = linkedMapOf<ButtonType, Button>()

    /**
     * All three methods lock the tracker, so renderedButtons never sees the map mid-change.
     */
    @Synchronized
    override fun onButtonRendered(button: Button) {
        buttons[button.buttonType] = button
    }

    @Synchronized
    override fun onButtonUnRendered(buttonType: ButtonType) {
        buttons.remove(buttonType)
    }

    /**
     * Returns a copy, so later renders leave a list already handed out unchanged.
     */
    @Synchronized
    fun renderedButtons(): List<Button> = buttons.values.toList()
}

/**
 * An icon in a [backgroundShape] of [backgroundColor]; [isPlaying] false disables it.
 */
@Composable
fun GenericIconButton(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPlaying: Boolean = true,
    contentDescription: String? = null,
    color: Color = Color.White,
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    iconSize: DpSize = size,
    backgroundShape: Shape = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
) {
    // clip comes before background, so the background is painted inside the shape. While isPlaying
    // is false the button ignores clicks.
    IconButton(
        onClick = onClick,
        enabled = isPlaying,
        modifier = modifier.size(size).clip(backgroundShape).background(backgroundColor),
    ) {
        Icon(painter = painter, contentDescription = contentDescription, tint = color, modifier = Modifier.size(iconSize))
    }
}

/**
 * What a countdown button shows: the seconds left, or the button it becomes.
 */
sealed class CountdownButtonPart {
    class IconButton(
        val painter: Painter?,
        val contentDescription: String?,
        val iconSize: DpSize,
        val backgroundShape: Shape?,
        val backgroundColor: Color,
    ) : CountdownButtonPart()

    class Countdown(val secondsLeft: Int, val showCountdown: Boolean) : CountdownButtonPart()
}

@Composable
fun CountdownButton(
    part: CountdownButtonPart,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    clickable: Boolean,
    color: Color,
    size: DpSize,
    fontSize: TextUnit,
) {
    // An IconButton part without a painter renders an empty clickable shape, and a null shape
    // falls back to the circle.
    when (part) {
        is CountdownButtonPart.IconButton -> IconButton(
            onClick = onClick,
            enabled = clickable,
            modifier = modifier
                .size(size)
                .clip(part.backgroundShape ?: DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE)
                .background(part.backgroundColor),
        ) {
            part.painter?.let {
                Icon(painter = it, contentDescription = part.contentDescription, tint = color, modifier = Modifier.size(part.iconSize))
            }
        }
        is CountdownButtonPart.Countdown -> Box(
            modifier = modifier.size(size).clip(CircleShape).background(DEFAULT_ICON_BUTTON_BACKGROUND_COLOR),
            contentAlignment = Alignment.Center,
        ) {
            // At zero seconds, or with showCountdown false, only the dark circle is drawn.
            if (part.showCountdown && part.secondsLeft > 0) {
                Text(text = part.secondsLeft.toString(), color = color, fontSize = fontSize)
            }
        }
    }
}

/**
 * Seconds left of a countdown that survives recreation (see [saver]).
 */
class LifecycleAwareCountdownState(initialSecondsLeft: Int) {
    /**
     * A negative start is clamped to 0, so the countdown is finished at once. It is Compose state,
     * so readers recompose on each change.
     */
    var secondsLeft by mutableIntStateOf(initialSecondsLeft.coerceAtLeast(0))
        private set

    fun isCountdownFinished(): Boolean = secondsLeft == 0

    /**
     * Example: starting at 3, three calls give 2, 1 and 0, and further calls leave it at 0.
     */
    fun decrementSecondsLeftIfNotZero() {
        if (secondsLeft > 0) secondsLeft--
    }

    companion object {
        /**
         * Only the Int is saved, and restore builds a fresh state from it.
         */
        val saver: Saver<LifecycleAwareCountdownState, Int> = Saver(
            save = { it.secondsLeft },
            restore = { LifecycleAwareCountdownState(it) },
        )
    }
}
