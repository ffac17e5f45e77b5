/*
 * Builds a close button that waits on a countdown, in two forms: Compose composables and classic
 * Android Views. On the Compose side, defaultAdCloseCountdownButton fixes the styling and hands it
 * to AdSkipButtonRenderer.render, and adCloseAfterCountdownIcon supplies the default painter part.
 * On the View side, createCloseCountdownButtonFactory captures the styling and returns a lambda.
 * Each call of that lambda adds a context, a CountdownState flow and three callbacks, then goes
 * through createCloseCountdownButton. That function fills null dimensions and colors before
 * building a CloseCountdownButton. Both sides pass AdCloseIconType.ButtonType.CLOSE, whatever icon
 * part is supplied.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.content.Context
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.CountDownTimer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.resolveMlcColorPrimary
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.AdButtonDefaults
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.InteractionEventService.Interaction.AdCloseIconType
import kotlinx.coroutines.flow.Flow

/**
 * Fixes the icon type to CLOSE. The caller supplies the eight arguments of the returned composable
 * lambda later, when it is invoked inside a BoxScope.
 */
@Composable
fun defaultAdCloseCountdownButton(
    alignment: Alignment? = Alignment.TopEnd,
    values: PaddingValues? = PaddingValues(AdButtonDefaults.contentPadding()),
    color: Color = MaterialTheme.colors.primary,
    iconSize: Long = AdButtonDefaults.iconSize(),
    buttonSize: Long = AdButtonDefaults.buttonSize(),
    countdownButtonPart: CountdownButtonPart? = adCloseAfterCountdownIcon(),
    onClick: (() -> Unit)? = null,
    countDownTimer: CountDownTimer? = null,
): @Composable (BoxScope.(
        Boolean,
        Boolean,
        () -> Unit,
        (AdCloseIconType) -> Unit,
        Boolean,
        UInt,
        UInt,
        () -> Unit,
    ) -> Unit) =
    AdSkipButtonRenderer.render(
        alignment = alignment,
        values = values,
        color = color,
        iconSize = iconSize,
        buttonSize = buttonSize,
        countdownButtonPart = countdownButtonPart,
        adCloseIconType = AdCloseIconType.ButtonType.CLOSE,
        onClick = onClick,
        countDownTimer = countDownTimer,
    )

/**
 * The part's buttonSize takes iconSize, so the drawn icon and its background share that one size.
 */
@Composable
fun adCloseAfterCountdownIcon(
    painter: Painter? = painterResource(id = R.drawable.ic_round_close_24),
    iconSize: Long = AdButtonDefaults.iconSize(),
    shape: Shape? = AdButtonDefaults.backgroundShape(),
    backgroundColor: Long = AdButtonDefaults.backgroundColor(),
): CountdownButtonPart =
    CountdownButtonPart.PainterPart(
        painter = painter,
        contentDescription = "Close",
        buttonSize = iconSize,
        backgroundShape = shape,
        backgroundColor = backgroundColor,
    )

/**
 * Styling is fixed once here, while context, state flow and callbacks are bound per invocation.
 * Each invocation builds a new CloseCountdownButton.
 */
fun createCloseCountdownButtonFactory(
    gravity: Int = Gravity.TOP or Gravity.END,
    paddingPx: Int? = null,
    @ColorInt color: Int? = null,
    sizePx: Int? = null,
    textSizeSp: Float? = null,
    afterCountdownButtonPart: AfterCountdownButtonPart = afterCountdownIconPart(),
    extraOnClick: (() -> Unit)? = null,
    countDownTimer: CountDownTimer? = null,
): (
    Context,
    Flow<CountdownState>,
    () -> Unit,
    (AdCloseIconType) -> Unit,
    () -> Unit,
) -> CloseCountdownButton = { context, state, onClick, onButtonRendered, onTimerFinish ->
    createCloseCountdownButton(
        gravity = gravity,
        paddingPx = paddingPx,
        color = color,
        sizePx = sizePx,
        textSizeSp = textSizeSp,
        afterCountdownButtonPart = afterCountdownButtonPart,
        extraOnClick = extraOnClick,
        countDownTimer = countDownTimer,
        context = context,
        state = state,
        onClick = onClick,
        onButtonRendered = onButtonRendered,
        onTimerFinish = onTimerFinish,
    )
}

/**
 * A null iconSizePx or backgroundColor is passed through unchanged rather than resolved here.
 */
fun afterCountdownIconPart(
    @DrawableRes iconResId: Int = R.drawable.ic_round_close_24,
    iconSizePx: Int? = null,
    @ColorInt backgroundColor: Int? = null,
): AfterCountdownButtonPart = AfterCountdownButtonPart.IconPart(
    iconResId = iconResId,
    contentDescription = "Close",
    iconSize = iconSizePx,
    backgroundColor = backgroundColor,
)

/**
 * Receives the factory's styling and the per-call arguments as one flat, fully named list, so the
 * order in which the lambda supplies them does not matter. Some names change on the way to the
 * constructor. onButtonRendered becomes onAdRendered, textSizeSp becomes contentTextSpSize and
 * paddingPx becomes padding. The result is a fresh CloseCountdownButton bound to this call's
 * context and state flow. Nothing is cached between calls.
 */
private fun createCloseCountdownButton(
    gravity: Int,
    paddingPx: Int?,
    color: Int?,
    sizePx: Int?,
    textSizeSp: Float?,
    afterCountdownButtonPart: AfterCountdownButtonPart,
    extraOnClick: (() -> Unit)?,
    countDownTimer: CountDownTimer?,
    context: Context,
    state: Flow<CountdownState>,
    onClick: () -> Unit,
    onButtonRendered: (AdCloseIconType) -> Unit,
    onTimerFinish: () -> Unit,
): CloseCountdownButton {
    // A null padding, color or size falls back to SDK dimension resources or the theme's primary
    // color, resolved from the context of this invocation. textSizeSp is passed on as given, even
    // when null.
    val resolvedPadding = paddingPx ?: context.resources.getDimensionPixelSize(R.dimen.moloco_default_ad_button_padding)
    // Only null triggers the theme fallback. An explicit color of 0, which is fully transparent as
    // a @ColorInt, is kept as given.
    val resolvedColor = color ?: context.resolveMlcColorPrimary()
    // Like the padding, a sizePx of 0 is kept rather than replaced by the dimension resource,
    // because the fallback runs only on null.
    val resolvedSize = sizePx ?: context.resources.getDimensionPixelSize(R.dimen.moloco_default_button_size)

    // The icon type is always CLOSE, whatever afterCountdownButtonPart shows.
    return CloseCountdownButton(
        context = context,
        state = state,
        onClick = onClick,
        onAdRendered = onButtonRendered,
        onTimerFinish = onTimerFinish,
        gravity = gravity,
        padding = resolvedPadding,
        color = resolvedColor,
        sizePx = resolvedSize,
        contentTextSpSize = textSizeSp,
        afterCountdownButtonPart = afterCountdownButtonPart,
        adCloseIconType = AdCloseIconType.ButtonType.CLOSE,
        extraOnClick = extraOnClick,
        countDownTimer = countDownTimer,
    )
}
