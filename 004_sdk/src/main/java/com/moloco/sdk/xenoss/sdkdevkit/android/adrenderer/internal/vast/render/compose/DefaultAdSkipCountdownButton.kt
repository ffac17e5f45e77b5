/*
 * Builds the skip button for VAST ads in two forms, one for Compose and one for Android Views, and
 * both tag the button as AdCloseIconType.ButtonType.SKIP. On the Compose path,
 * defaultAdSkipCountdownButton takes an icon part from adSkipAfterCountdownIcon or
 * adSkipAfterCountdownTextIcon and forwards it with styling to
 * AdSkipButtonRenderer.adCountdownButton. It returns a BoxScope renderer lambda and draws nothing
 * itself. On the View path, textSkipButtonPart or iconSkipButtonPart build an
 * AfterCountdownButtonPart. skipButtonFactory captures that part with styling and defers building
 * CloseCountdownButton until the host supplies a Context, a CountdownState flow and callbacks.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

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
import androidx.compose.ui.unit.TextUnit
import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.CountDownTimer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdSkipButtonRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AfterCountdownButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.resolveMlcColorPrimary
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.AdButtonDefaults
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.button.AdCloseIconType
import kotlinx.coroutines.flow.Flow

/**
 * The defaults read MaterialTheme and AdButtonDefaults during composition, so this must be called
 * from a composable. The result is only a renderer: the caller later invokes it inside a BoxScope
 * with its flags, unsigned counts and callbacks.
 */
@Composable
internal fun defaultAdSkipCountdownButton(
    alignment: Alignment = Alignment.TopEnd,
    contentPadding: PaddingValues = PaddingValues(AdButtonDefaults.buttonPadding()),
    backgroundColor: Color = MaterialTheme.colors.primary,
    contentColor: Color = AdButtonDefaults.contentColor(),
    secondaryColor: Color = AdButtonDefaults.secondaryColor(),
    icon: CountdownButtonPart = adSkipAfterCountdownIcon(),
    extraOnClick: (() -> Unit)? = null,
    countDownTimer: CountDownTimer? = null,
): @Composable BoxScope.(Boolean, Boolean, () -> Unit, (AdCloseIconType) -> Unit, Boolean, UInt, UInt, () -> Unit) -> Unit {
    // ButtonType.SKIP is fixed here, so the shared countdown renderer always receives the skip
    // type, whatever styling or icon is passed in.
    return AdSkipButtonRenderer.adCountdownButton(
        alignment,
        contentPadding,
        backgroundColor,
        contentColor,
        secondaryColor,
        icon,
        AdCloseIconType.ButtonType.SKIP,
        extraOnClick,
        countDownTimer,
    )
}

/** Default skip icon [CountdownButtonPart]. */
@Composable
internal fun adSkipAfterCountdownIcon(
    painter: Painter? = painterResource(R.drawable.ic_round_skip_next_24),
    contentColor: Color = AdButtonDefaults.contentColor(),
    shape: Shape? = AdButtonDefaults.iconShape(),
    backgroundColor: Color = AdButtonDefaults.iconBackgroundColor(),
): CountdownButtonPart {
    // The content description is always "Skip", even when a custom or null painter is passed.
    return CountdownButtonPart.PainterPart(painter = painter, contentDescription = "Skip", contentColor = contentColor, shape = shape, backgroundColor = backgroundColor)
}

/** [CountdownButtonPart] with text and icon. */
@Composable
internal fun adSkipAfterCountdownTextIcon(
    text: String = "play store",
    painter: Painter? = painterResource(R.drawable.double_arrow_24),
    contentColor: Color = AdButtonDefaults.contentColor(),
    shape: Shape? = AdButtonDefaults.textIconShape(),
    backgroundColor: Color = AdButtonDefaults.iconBackgroundColor(),
    textBeforeIcon: Boolean = true,
    useIcon: Boolean = true,
    foregroundColor: Color,
    fontSize: TextUnit = TextUnit.Unspecified,
): CountdownButtonPart {
    // The text is passed in both the first and third positions, so one string fills both slots.
    // foregroundColor has no default, so every caller must supply it.
    return CountdownButtonPart.PainterLabelPart(
        text,
        painter,
        text,
        contentColor,
        shape,
        backgroundColor,
        textBeforeIcon,
        useIcon,
        foregroundColor,
        fontSize
    )
}

/**
 * This is the View-based twin of adSkipAfterCountdownTextIcon. It takes a drawable resource id and
 * raw pixel and sp values instead of a Painter and Compose units. The nullable size, radius,
 * colour and text-size arguments are forwarded unchanged as null.
 */
public fun textSkipButtonPart(
    text: String = "play store",
    @DrawableRes iconResId: Int = R.drawable.double_arrow_24,
    iconSizePx: Int? = null,
    cornerRadiusPx: Float? = null,
    @ColorInt backgroundColor: Int? = null,
    textFirst: Boolean = true,
    useIcon: Boolean = true,
    @ColorInt foregroundColor: Int,
    textSizeSp: Float? = null,
): AfterCountdownButtonPart {
    // As in the Compose variant, text fills both the first and third positions.
    return AfterCountdownButtonPart.IconTextPart(
        text,
        iconResId,
        text,
        iconSizePx,
        cornerRadiusPx,
        backgroundColor,
        textFirst,
        useIcon,
        foregroundColor,
        textSizeSp
    )
}

/**
 * This icon-only part is the default afterCountdownButtonPart of skipButtonFactory, and its
 * content description is fixed to "Skip".
 */
public fun iconSkipButtonPart(
    @DrawableRes iconResId: Int = R.drawable.ic_round_skip_next_24,
    iconSizePx: Int? = null,
    @ColorInt backgroundColor: Int? = null,
): AfterCountdownButtonPart {
    return AfterCountdownButtonPart.IconPart(
        iconRes = iconResId,
        contentDescription = "Skip",
        sizePx = iconSizePx,
        backgroundColor = backgroundColor
    )
}

// Builds a View-based skip countdown button once the host supplies its context, state and callbacks.
internal fun skipButtonFactory(
    gravity: Int = Gravity.END or Gravity.TOP,
    paddingPx: Int? = null,
    @ColorInt color: Int? = null,
    sizePx: Int? = null,
    textSizeSp: Float? = null,
    afterCountdownButtonPart: AfterCountdownButtonPart = iconSkipButtonPart(),
    extraOnClick: (() -> Unit)? = null,
    countDownTimer: CountDownTimer? = null
): (Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CloseCountdownButton {
    // Resource and theme lookups happen here, not in skipButtonFactory, because a Context exists
    // only when the host calls this lambda. Each call resolves them again. For example, with
    // paddingPx null the padding comes from moloco_default_ad_button_padding, converted to whole
    // pixels by getDimensionPixelSize.
    return { context, state, onClick, onButtonRendered, onTimerFinish ->
        val padding =
            paddingPx ?: context.resources.getDimensionPixelSize(R.dimen.moloco_default_ad_button_padding)
        // A null colour falls back to the primary colour resolved from this context's theme.
        val buttonColor = color ?: context.resolveMlcColorPrimary()
        val size = sizePx ?: context.resources.getDimensionPixelSize(R.dimen.moloco_default_button_size)

        // The default gravity END or TOP puts the button in the top-end corner, matching the
        // Compose default Alignment.TopEnd. The captured afterCountdownButtonPart is shared by
        // every button this lambda creates.
        CloseCountdownButton(
            context,
            state,
            onClick,
            onButtonRendered,
            onTimerFinish,
            gravity,
            padding,
            buttonColor,
            size,
            textSizeSp,
            afterCountdownButtonPart,
            AdCloseIconType.ButtonType.SKIP,
            extraOnClick,
            countDownTimer
        )
    }
}
