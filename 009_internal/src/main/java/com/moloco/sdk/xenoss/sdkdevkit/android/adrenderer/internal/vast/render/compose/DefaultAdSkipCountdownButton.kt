package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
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
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_AD_BUTTON_PADDING
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_BUTTON_DP_SIZE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_FONT_SIZE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_COLOR
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Default implementation of the ad skip countdown button.
 *
 * This function configures and returns an Ad skip countdown button implementation
 * based on the provided parameters. It uses the [adCountdownButton] as the base implementation and passes it a
 * [CountdownButtonPart.IconButton] to be displayed after the countdown time.
 *
 *
 * @param alignment The alignment of the button within the container. Default is [Alignment.TopEnd].
 * @param padding The padding around the button. Default is [DEFAULT_AD_BUTTON_PADDING].
 * @param color The color of the button. Default is [MaterialTheme.colors.primary].
 * @param size The size of the button. Default is [DEFAULT_BUTTON_DP_SIZE].
 * @param fontSize The font size of the button text. Default is [DEFAULT_FONT_SIZE].
 * @param showCountdown Whether to show the countdown timer. Default is `true`.
 * @param afterCountdownButtonPart The part of the button to display after the countdown. Default is [adSkipAfterCountdownIcon].
 * @param extraOnClick An optional extra action to be performed when the button is clicked. Default is `null`.
 * @return A composable function that takes [BoxScope] and returns an overlay button implementation.
 */
@Composable
fun defaultAdSkipCountdownButton(
    alignment: Alignment = Alignment.TopEnd,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    fontSize: TextUnit = DEFAULT_FONT_SIZE,
    showCountdown: Boolean = true,
    afterCountdownButtonPart: CountdownButtonPart = adSkipAfterCountdownIcon(),
    extraOnClick: (() -> Unit)? = null,
) = adCountdownButton(
    alignment = alignment,
    padding = padding,
    color = color,
    size = size,
    fontSize = fontSize,
    showCountdown = showCountdown,
    afterCountdownButtonPart = afterCountdownButtonPart,
    buttonType = Button.ButtonType.SKIP,
    extraOnClick = extraOnClick,
)

/**
 * Represents the icon button part that shows up when the ad countdown ends. In this case, it's
 * to reveal a skip icon that extends the [CountdownButtonPart.IconButton].
 *
 * @param painter The painter for the icon. Default is painterResource(R.drawable.ic_round_skip_next_24).
 * @param iconSize The size of the icon. Default is [DEFAULT_BUTTON_DP_SIZE].
 * @param backgroundShape The shape of the background. Default is [DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE].
 * @param backgroundColor The color of the background. Default is [DEFAULT_ICON_BUTTON_BACKGROUND_COLOR].
 * @return An instance of [CountdownButtonPart.IconButton] configured as specified.
 */
@Composable
fun adSkipAfterCountdownIcon(
    painter: Painter? = painterResource(R.drawable.ic_round_skip_next_24),
    iconSize: DpSize = DEFAULT_BUTTON_DP_SIZE,
    backgroundShape: Shape? = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
) = CountdownButtonPart.IconButton(
    painter = painter,
    contentDescription = "Skip",
    iconSize = iconSize,
    backgroundShape = backgroundShape,
    backgroundColor = backgroundColor,
)
