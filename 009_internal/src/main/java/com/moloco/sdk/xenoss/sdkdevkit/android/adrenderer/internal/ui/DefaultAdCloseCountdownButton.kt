package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.R
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

/**
 * Returns an ad button that's meant to close the ad, featuring a close icon
 * as the view used to represent the button after the countdown timer disappears.
 *
 * @param alignment Button alignment.
 * @param padding Button padding.
 * @param color Text color used for the countdown timer.
 * @param size Button size.
 * @param fontSize Font size applied to the numbers in the countdown timer.
 * @param showCountdown Whether to show a timer with the time until the button is clickable and available.
 * @param extraOnClick An optional extra [onClick] that is invoked with a regular operations.
 */
@Composable
fun defaultAdCloseCountdownButton(
    alignment: Alignment = Alignment.TopEnd,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    fontSize: TextUnit = DEFAULT_FONT_SIZE,
    showCountdown: Boolean = true,
    afterCountdownButtonPart: CountdownButtonPart = adCloseAfterCountdownIcon(),
    extraOnClick: (() -> Unit)? = null
) = adCountdownButton(
    alignment = alignment,
    padding = padding,
    color = color,
    size = size,
    fontSize = fontSize,
    showCountdown = showCountdown,
    afterCountdownButtonPart = afterCountdownButtonPart,
    buttonType = ButtonType.CLOSE,
    extraOnClick = extraOnClick
)

/**
 * Creates a drawable button part featuring a close icon.
 *
 * This composable should be used together with [defaultAdCloseCountdownButton].
 *
 * Note: This should really be used as a way to indicate for the user that an ad can be
 * closed, not a functional button. This doesn't trigger dismiss actions.
 *
 * @param painter The icon drawable shown on top of the button.
 * @param iconSize Icon size in DP.
 * @param backgroundShape Icon background shape.
 * @param backgroundColor Icon background color.
 */
@Composable
fun adCloseAfterCountdownIcon(
    painter: Painter = painterResource(id = R.drawable.ic_round_close_24),
    iconSize: DpSize = DEFAULT_BUTTON_DP_SIZE,
    backgroundShape: Shape = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR
): CountdownButtonPart = CountdownButtonPart.IconButton(
    painter = painter,
    contentDescription = "Close",
    iconSize = iconSize,
    backgroundShape = backgroundShape,
    backgroundColor = backgroundColor
)
