/*
 * Turns an ad's AdOptions into AggregatedOptions, which bundle one VastOptions with one
 * AdWebViewOptions object shared by web and MRAID ads. Two parallel families do the work: one
 * builds Compose renderers and places controls with toAlignment, the other returns Android view
 * builders that convert dp to pixels from a Context's display density and place controls with
 * toGravity. toAggregatedOptions picks the family from the bid, and each entry point then picks
 * banner or fullscreen; banner mode turns off the CTA and makes the close helpers yield no button.
 * When no options exist, one lazily built default AdOptions goes through the same conversions.
 * Most controls are returned as lambdas, so sizes, colors and placement are computed when a
 * renderer invokes them, not when the options are built.
 */
package com.moloco.sdk.internal

import android.content.Context
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.AdOptions
import com.moloco.sdk.internal.ortb.model.AutoActionOptions
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.CountDownTimer
import com.moloco.sdk.internal.ortb.model.Cta
import com.moloco.sdk.internal.ortb.model.Dec
import com.moloco.sdk.internal.ortb.model.HorizontalAlignment
import com.moloco.sdk.internal.ortb.model.InlineTextButton
import com.moloco.sdk.internal.ortb.model.MuteButton
import com.moloco.sdk.internal.ortb.model.ProgressBar
import com.moloco.sdk.internal.ortb.model.SkipCloseButton
import com.moloco.sdk.internal.ortb.model.VerticalAlignment
import com.moloco.sdk.internal.ortb.model.shouldRenderWithViews
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdWebViewOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdaptiveBlurConfig
import com.moloco.sdk.internal.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonPartView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.closeCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.closeCountdownButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.closeIconButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.closeIconButtonPartView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.MuteButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.ProgressBarView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastIconView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultProgressBar
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastRendererView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.skipCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.skipCountdownButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.skipIconButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.skipIconButtonPartView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.skipTextButtonPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.skipTextButtonPartView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview.defaultAdWebViewRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview.defaultAdWebViewRendererView
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.model.AdCloseIconType
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Built on the first read of getDefaultAggregatedOptions and reused afterwards, so every default
 * conversion starts from the same AdOptions instance; Kotlin's lazy is synchronized by default, so
 * concurrent first reads still build it only once.
 */
private val defaultOptionsLazy = lazy { createDefaultAggregatedOptions() }

// Default constant values
private val white = Color.White
/**
 * Evaluated once when the file is initialized; this single color becomes the foreground of every
 * control in the default options.
 */
private val defaultTextColor = defaultAccentColor()
/**
 * Used twice: as the 30dp square fallback for the Compose mute button when mute.size is null, and,
 * converted to UInt, as the button size in the default skip/close configuration.
 */
private const val defaultButtonSizeDp = 30
private val defaultIconSize = DpSize(defaultButtonSizeDp.dp, defaultButtonSizeDp.dp)
/**
 * Icon size as a fraction of its button: with a 30dp button the mute icon is 18dp, the close icon
 * 13.5dp and the skip icon 12dp. The view path applies the same factors to pixel sizes.
 */
private const val muteIconScale = 0.6f
private const val closeIconScale = 0.45f
private const val skipIconScale = 0.4f

/**
 * Each read returns the same lazily built instance rather than a new one.
 */
internal val getDefaultAggregatedOptions: AdOptions
    get() = defaultOptionsLazy.value

/*********************************************************
 * Converts [AdOptions] into [AggregatedOptions] for fullscreen ads
 * rendered with Compose.
 *********************************************************/
/**
 * Converts the given options for a fullscreen ad.
 *
 * Applies to VAST, Web, and MRAID ads.
 *
 * @return [AggregatedOptions] configured for fullscreen ads.
 */
internal fun AdOptions.toFullscreenAggregatedOptions(): AggregatedOptions {
    // Built once and passed as both webOptions and mraidOptions, so web and MRAID ads share the
    // same close button and delays.
    val toAdWebViewOptions = toAdWebViewOptions(isBanner = false)
    return AggregatedOptions(
        vastOptions = toVastOptions(banner = false),
        webOptions = toAdWebViewOptions,
        mraidOptions = toAdWebViewOptions,
    )
}

/**
 * Provides [AggregatedOptions] for fullscreen ads using generic default values.
 *
 * Applies to VAST, Web, and MRAID ads.
 *
 * @return [AggregatedOptions] configured with generic defaults.
 */
internal fun defaultFullscreenOptions(): AggregatedOptions =
    getDefaultAggregatedOptions.toFullscreenAggregatedOptions()

/*********************************************************
 * Converts [AdOptions] into [AggregatedOptions] for banner ads
 * rendered with Compose.
 *********************************************************/
/**
 * Converts the given options for a banner ad.
 *
 * Applies to VAST, Web, and MRAID ads.
 *
 * @return [AggregatedOptions] configured for banner ads.
 */
internal fun AdOptions.toBannerAggregatedOptions(
    adaptiveBlurConfig: AdaptiveBlurConfig = AdaptiveBlurConfig()
): AggregatedOptions {
    // Same sharing as the fullscreen version, but built with isBanner = true, so the plain close
    // button lambda yields null when composed.
    val toAdWebViewOptions = toAdWebViewOptions(isBanner = true)
    return AggregatedOptions(
        vastOptions = toVastOptions(
            banner = true,
            adaptiveBlurConfig
        ),
        webOptions = toAdWebViewOptions,
        mraidOptions = toAdWebViewOptions,
    )
}

/**
 * Provides [AggregatedOptions] for banner ads using generic default values.
 *
 * Applies to VAST, Web, and MRAID ads.
 *
 * @return [AggregatedOptions] configured as banner ads.
 */
internal fun defaultBannerOptions(adaptiveBlurConfig: AdaptiveBlurConfig = AdaptiveBlurConfig()): AggregatedOptions =
    getDefaultAggregatedOptions.toBannerAggregatedOptions(adaptiveBlurConfig)

/**
 * Converts the options to [VastOptions] rendered with Compose.
 *
 * It maps the mute button, close and skip buttons, CTA button, clickable area,
 * progress bar and VAST privacy icon.
 *
 * @param banner Indicates whether the VAST ad is displayed as a banner or fullscreen.
 * @param adaptiveBlurConfig Configuration for adaptive blur.
 * @return A [VastOptions] object with the translated settings.
 */
private fun AdOptions.toVastOptions(
    banner: Boolean,
    adaptiveBlurConfig: AdaptiveBlurConfig = AdaptiveBlurConfig()
): VastOptions {
    // Arguments are positional. skip?.let { true } gives true when a skip configuration exists and
    // null, not false, when it does not. The skip delay falls back to 0 without one, and the dec
    // timer delay is truncated to Int, becoming 0 when dec or its timer is absent. The first
    // auto-action flag is true only when auto action is enabled and secondaryEnabled is also set.
    return VastOptions(
        mute.muted,
        skip?.let { true },
        skip?.delaySeconds ?: 0,
        close.delaySeconds,
        dec?.timer?.delaySeconds?.toInt() ?: 0,
        autoAction?.enabled == true && autoAction.secondaryEnabled,
        autoAction?.enabled == true,
        defaultVastRenderer(
            muteButton = {
                val size = mute.size?.let {
                    // A configured size is used as a square in dp. For example, size 24 gives a
                    // 24dp button with a 14.4dp icon (24 * 0.6); without a size, the 30dp default
                    // applies.
                    val iconDp = it.toInt().dp
                    DpSize(iconDp, iconDp)
                } ?: defaultIconSize
                val alignment = toAlignment(mute.horizontalAlignment, mute.verticalAlignment)
                val paddingDp = mute.padding
                defaultMuteButton(
                    size = size,
                    iconSize = size * muteIconScale,
                    backgroundColor = mute.backgroundColor ?: white,
                    alignment = alignment,
                    padding = PaddingValues(paddingDp.dp),
                    color = mute.foregroundColor,
                    mutedIcon = painterResource(R.drawable.moloco_volume_off),
                    unmutedIcon = painterResource(R.drawable.moloco_volume_on),
                )
            },
            adCloseCountdownButton = close.toCloseButton(banner, countDownTimer),
            adSkipCountdownButton = {
                skip?.let { skipClose ->
                    val iconSize = skipClose.size.toInt().dp
                    val iconDpSize = DpSize(iconSize, iconSize)
                    // The inline text button's foreground color, when set, wins over the skip
                    // button's own color for both the countdown text and the after-countdown part.
                    val textColor = inlineTextButton?.foregroundColor ?: skipClose.foregroundColor
                    val alignment = toAlignment(skipClose.horizontalAlignment, skipClose.verticalAlignment)
                    val paddingVector = PaddingValues(skipClose.padding.dp)
                    // The same number becomes sp and is halved when passed below. Size 30 thus
                    // yields 15sp countdown text beside a 30dp button with a 12dp skip icon.
                    val textSize = skipClose.size.toInt().sp
                    skipCountdownButton(
                        alignment,
                        paddingVector,
                        textColor,
                        iconDpSize,
                        textSize / 2,
                        defaultMolocoSkipAfterCountdownButtonPart(
                            iconDpSize * skipIconScale,
                            skipClose.backgroundColor ?: white,
                            textColor,
                            inlineTextButton
                        ),
                        countDownTimer = countDownTimer
                    )
                }
            },
            adSkipCountdownButtonForEndcards = {
                skip?.let { skipClose ->
                    val iconSize = skipClose.size.toInt().dp
                    // For endcards the skip button always uses the icon part and the skip's own
                    // foreground color, ignoring any inline text button.
                    val iconDpSize = DpSize(iconSize, iconSize)
                    val textColor = skipClose.foregroundColor
                    val alignment = toAlignment(skipClose.horizontalAlignment, skipClose.verticalAlignment)
                    val paddingValues = PaddingValues(skipClose.padding.dp)
                    skipCountdownButton(
                        alignment,
                        paddingValues,
                        textColor,
                        iconDpSize,
                        skipClose.size.toInt().sp / 2,
                        skipIconButtonPart(
                            painterResource(R.drawable.moloco_skip),
                            iconDpSize * skipIconScale,
                            backgroundColor = skipClose.backgroundColor ?: white
                        ),
                        countDownTimer = countDownTimer
                    )
                }
            },
            ctaButton = {
                val ctaOptions = cta
                if (banner || ctaOptions == null) {
                    // No CTA on banners or when the options carry no cta. ctaOptions is a local
                    // copy so that the null check smart-casts it in the else branch.
                    null
                } else {
                    // The background falls back to the accent color when the CTA sets none.
                    defaultCtaButton(
                        toAlignment(ctaOptions.horizontalAlignment, ctaOptions.verticalAlignment),
                        PaddingValues(ctaOptions.padding.dp),
                        ctaOptions.text,
                        ctaOptions.foregroundColor,
                        ctaOptions.backgroundColor ?: defaultAccentColor(),
                        ctaOptions.fontSize
                    )
                }
            },
            clickableArea = clickableArea(isAllAreaClickable),
            progressBar = {
                progressBar?.let { playerProgressBar ->
                    defaultProgressBar(
                        toAlignment(playerProgressBar.horizontalAlignment, playerProgressBar.verticalAlignment),
                        PaddingValues(playerProgressBar.padding.dp),
                        playerProgressBar.color
                    )
                }
            },
            vastIcon = {
                vastPrivacyIcon?.let { privacyIcon ->
                    defaultVastIcon(
                        toAlignment(privacyIcon.horizontalAlignment, privacyIcon.verticalAlignment),
                        PaddingValues(privacyIcon.padding.dp),
                    )
                } ?: defaultVastIcon()
            },
            isFullscreen = !banner
        ),
        renderSettings,
        extraSettings,
        adaptiveBlurConfig
    )
}

/**
 * Builds the skip button part shown after the countdown: an inline text button
 * when [inlineTextButton] is set, otherwise the skip icon.
 */
@Composable
private fun defaultMolocoSkipAfterCountdownButtonPart(
    size: DpSize,
    backgroundColor: Color,
    foregroundColor: Color,
    inlineTextButton: InlineTextButton?
): CountdownButtonPart {
    // With an inline text button, each unset field falls back: the text to a fixed label, the size
    // to the passed skip icon size, the colors to the passed colors, isInline to true and fontSize
    // to Unspecified. Without one, the plain skip icon part is built.
    return inlineTextButton?.let {
        // Any position other than "right", compared in lowercase and including a null position,
        // puts the button on the left.
        skipTextButtonPart(
            text = it.text ?: "play store",
            size = it.size?.let { buttonSize ->
                val sizeDp = buttonSize.dp
                // The inline button's size is read as dp for a square, e.g. 20 gives 20dp by 20dp.
                DpSize(sizeDp, sizeDp)
            } ?: size,
            backgroundColor = it.backgroundColor ?: backgroundColor,
            isButtonOnLeft = it.position?.lowercase() != "right",
            isInlineButton = it.isInline ?: true,
            foregroundColor = it.foregroundColor ?: foregroundColor,
            fontSize = it.fontSize?.sp ?: TextUnit.Unspecified
        )
    } ?: skipIconButtonPart(
        painterResource(R.drawable.moloco_skip),
        size,
        backgroundColor = backgroundColor
    )
}

/**
 * Maps the options to [AdWebViewOptions] rendered with Compose.
 * @param isBanner flag is this option for banner or not.
 */
private fun AdOptions.toAdWebViewOptions(isBanner: Boolean): AdWebViewOptions {
    // Argument order: the close delay, a renderer whose closeButton depends on dec, the dec timer
    // delay truncated to Int (0 when missing), then a second close button from toCloseButton built
    // without the countdown timer.
    return AdWebViewOptions(
        close.delaySeconds,
        defaultAdWebViewRenderer(
            closeButton = determineSkipCloseBehaviorFromDec(
                isBanner,
                close,
                dec,
                countDownTimer,
                inlineTextButton
            )
        ),
        dec?.timer?.delaySeconds?.toInt() ?: 0,
        close.toCloseButton(isBanner),
        renderSettings = renderSettings,
        extraSettings = extraSettings,
    )
}

/**
 * Creates the close button when there is no [dec], otherwise a skip countdown button
 * that may show an inline text button.
 *
 * @param close Configuration for the skip/close button.
 * @param isBanner Indicates if the ad context is a banner ad, affecting how the close button is built.
 * @param countDownTimer Optional [CountDownTimer] for displaying skip delay.
 * @param inlineTextButton Optional configuration for an inline text button.
 */
internal fun determineSkipCloseBehaviorFromDec(
    isBanner: Boolean,
    close: SkipCloseButton,
    dec: Dec?,
    countDownTimer: CountDownTimer?,
    inlineTextButton: InlineTextButton?
): @Composable () -> (@Composable BoxScope.(Boolean, Boolean, () -> Unit, (AdCloseIconType) -> Unit, Boolean, UInt, UInt, () -> Unit) -> Unit)? {
    // Without dec, the plain close button with the countdown timer is used. With dec, the close
    // configuration is drawn as a skip countdown button instead, and this branch never consults
    // isBanner, so banners get it too.
    return if (dec == null) {
        close.toCloseButton(isBanner, countDownTimer)
    } else {
        {
            // Mirrors the Compose VAST skip button. For example, close size 30 gives a 30dp
            // button, 15sp countdown text and a 12dp icon at skipIconScale, with the padding taken
            // as dp.
            val iconSize = close.size.toInt().dp
            val iconDpSize = DpSize(iconSize, iconSize)
            val textColor = inlineTextButton?.foregroundColor ?: close.foregroundColor
            val alignment = toAlignment(close.horizontalAlignment, close.verticalAlignment)
            val paddingValues = PaddingValues(close.padding.dp)
            val textSize = close.size.toInt().sp
            skipCountdownButton(
                alignment,
                paddingValues,
                textColor,
                iconDpSize,
                textSize / 2,
                defaultMolocoSkipAfterCountdownButtonPart(
                    iconDpSize * skipIconScale,
                    close.backgroundColor ?: white,
                    textColor,
                    inlineTextButton
                ),
                countDownTimer = countDownTimer
            )
        }
    }
}

/**
 * Converts the options to a composable close button; banners get no close button.
 */
private fun SkipCloseButton.toCloseButton(
    banner: Boolean,
    countDownTimer: CountDownTimer? = null,
): @Composable () -> (@Composable BoxScope.(Boolean, Boolean, () -> Unit, (AdCloseIconType) -> Unit, Boolean, UInt, UInt, () -> Unit) -> Unit)? {
    // The banner check runs inside the returned composable, so callers always receive a lambda and
    // the null appears only when it is invoked.
    return {
        if (banner) {
            null
        } else {
            // With size 30 this gives a 30dp button, 15sp countdown text and a 13.5dp close icon
            // (30 * 0.45).
            val iconSize = size.toInt().dp
            val iconDpSize = DpSize(iconSize, iconSize)
            closeCountdownButton(
                toAlignment(horizontalAlignment, verticalAlignment),
                PaddingValues(padding.dp),
                foregroundColor,
                iconDpSize,
                size.toInt().sp / 2,
                closeIconButtonPart(
                    painterResource(R.drawable.moloco_close),
                    iconDpSize * closeIconScale,
                    backgroundColor = backgroundColor ?: white
                ),
                countDownTimer = countDownTimer
            )
        }
    }
}

/**
 * Converts the horizontal and vertical alignment to a Compose [Alignment].
 */
internal fun toAlignment(horizontalAlignment: HorizontalAlignment, verticalAlignment: VerticalAlignment): Alignment {
    // Left is treated as Start and Right as End, so in right-to-left layouts both flip the same
    // way. Any horizontal value not listed falls back to TopStart.
    return when (verticalAlignment) {
        VerticalAlignment.Top -> {
            when (horizontalAlignment) {
                HorizontalAlignment.Left, HorizontalAlignment.Start -> Alignment.TopStart
                HorizontalAlignment.Center -> Alignment.TopCenter
                HorizontalAlignment.Right, HorizontalAlignment.End -> Alignment.TopEnd
                else -> Alignment.TopStart
            }
        }

        // Center with Center gives Alignment.Center, the only mapping that centers on both axes.
        VerticalAlignment.Center -> {
            when (horizontalAlignment) {
                HorizontalAlignment.Left, HorizontalAlignment.Start -> Alignment.CenterStart
                HorizontalAlignment.Center -> Alignment.Center
                HorizontalAlignment.Right, HorizontalAlignment.End -> Alignment.CenterEnd
                else -> Alignment.TopStart
            }
        }

        VerticalAlignment.Bottom -> {
            when (horizontalAlignment) {
                HorizontalAlignment.Left, HorizontalAlignment.Start -> Alignment.BottomStart
                HorizontalAlignment.Center -> Alignment.BottomCenter
                HorizontalAlignment.Right, HorizontalAlignment.End -> Alignment.BottomEnd
                else -> Alignment.TopStart
            }
        }

        else -> {
            // Any vertical value outside the three listed also ends at TopStart.
            Alignment.TopStart
        }
    }
}

/**
 * Creates generic default [AdOptions] when no specific settings are provided.
 *
 * This ensures that ads have a baseline configuration if nothing else is specified.
 */
private fun createDefaultAggregatedOptions(): AdOptions {
    // One shared foreground color for every default control.
    val iconColor = defaultTextColor

    // This same SkipCloseButton instance is passed for two slots of AdOptions below, so both share
    // one top-end configuration sized by the 30dp default.
    val defaultSkip = SkipCloseButton(
        5,
        10,
        defaultButtonSizeDp.toUInt(),
        HorizontalAlignment.End,
        VerticalAlignment.Top,
        iconColor
    )

    // The default progress bar sits at the bottom center.
    val defaultProgress = ProgressBar(
        0,
        HorizontalAlignment.Center,
        VerticalAlignment.Bottom,
        iconColor
    )

    // The default mute button sits at the top start, opposite the top-end skip/close button.
    val defaultMute = MuteButton(
        false,
        10,
        HorizontalAlignment.Start,
        VerticalAlignment.Top,
        iconColor
    )

    val defaultAutoAction = AutoActionOptions(false)

    return AdOptions(
        defaultSkip,
        defaultSkip,
        defaultProgress,
        defaultMute,
        null,
        true,
        defaultAutoAction
    )
}

/**
 * Converts the options to [AggregatedOptions] for banner ads rendered with Android views.
 */
internal fun AdOptions.toBannerAggregatedOptionsView(
    adaptiveBlurConfig: AdaptiveBlurConfig = AdaptiveBlurConfig()
): AggregatedOptions {
    // View-based counterpart of toBannerAggregatedOptions. The shared AdWebViewOptions is built
    // with isBanner = true, so its close button builder is null unless dec is present.
    val toAdWebViewOptions = toAdWebViewOptionsView(isBanner = true)
    return AggregatedOptions(
        vastOptions = toVastOptionsView(
            banner = true,
            adaptiveBlurConfig
        ),
        webOptions = toAdWebViewOptions,
        mraidOptions = toAdWebViewOptions,
    )
}

/**
 * Provides view-based [AggregatedOptions] for banner ads using generic default values.
 *
 * Applies to VAST, Web, and MRAID ads.
 */
internal fun defaultBannerOptionsView(adaptiveBlurConfig: AdaptiveBlurConfig = AdaptiveBlurConfig()): AggregatedOptions =
    getDefaultAggregatedOptions.toBannerAggregatedOptionsView(adaptiveBlurConfig)

/**
 * Converts the options to [AggregatedOptions] for fullscreen ads rendered with Android views.
 */
internal fun AdOptions.toFullscreenAggregatedOptionsView(): AggregatedOptions {
    // Fullscreen view options; here the close and skip builders are real builders rather than
    // null.
    val toAdWebViewOptions =
        toAdWebViewOptionsView(isBanner = false)
    return AggregatedOptions(
        vastOptions = toVastOptionsView(banner = false),
        webOptions = toAdWebViewOptions,
        mraidOptions = toAdWebViewOptions,
    )
}

/**
 * Converts the options of a [Bid] to [AggregatedOptions], falling back to defaults
 * when the bid carries none. Bids that render with Android views get view-based options.
 */
internal fun toAggregatedOptions(bid: Bid?): AggregatedOptions {
    // A null bid, or a bid without options, falls back to defaults. The render path is checked
    // only for a non-null bid, so a null bid always gets the Compose defaults.
    val options = bid?.ext?.options
    return if (bid != null && shouldRenderWithViews(bid)) {
        // View path: the bid's options become view builders, or the view defaults are used when
        // the bid has none.
        options?.toFullscreenAggregatedOptionsView() ?: defaultFullscreenOptionsView()
    } else {
        options?.toFullscreenAggregatedOptions() ?: defaultFullscreenOptions()
    }
}

/**
 * Same defaults as defaultFullscreenOptions, but run through the view conversions.
 */
internal fun defaultFullscreenOptionsView(): AggregatedOptions =
    getDefaultAggregatedOptions.toFullscreenAggregatedOptionsView()

/**
 * Converts the options to [AdWebViewOptions] rendered with Android views.
 */
private fun AdOptions.toAdWebViewOptionsView(
    isBanner: Boolean
): AdWebViewOptions {
    // Flags the result with useAndroidViews = true. closeButtonView is built without the countdown
    // timer, while the renderer's closeButton passes the timer through when dec is absent.
    return AdWebViewOptions(
        close.delaySeconds,
        defaultAdWebViewRendererView(
            closeButton = chooseCloseButtonBuilder(
                isBanner,
                close,
                dec,
                countDownTimer,
                inlineTextButton
            )
        ),
        dec?.timer?.delaySeconds?.toInt() ?: 0,
        closeButtonView = close.toCloseButtonViewBuilder(isBanner),
        renderSettings = renderSettings,
        extraSettings = extraSettings,
        useAndroidViews = true
    )
}

/**
 * Chooses the close button builder when there is no [dec], otherwise the skip builder
 * that may show an inline text button.
 *
 * @param isBanner Indicates if the ad is a banner.
 * @param close The configuration for the skip/close button.
 * @param dec Optional [Dec] for the ad.
 * @param countDownTimer Optional [CountDownTimer] for the ad.
 * @param inlineTextButton Optional [InlineTextButton] for the ad.
 */
internal fun chooseCloseButtonBuilder(
    isBanner: Boolean,
    close: SkipCloseButton,
    dec: Dec?,
    countDownTimer: CountDownTimer?,
    inlineTextButton: InlineTextButton?
): ((Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CountdownButtonView)? {
    // Same dec rule as determineSkipCloseBehaviorFromDec: a non-null dec yields the skip builder
    // even for banners.
    return if (dec == null) {
        close.toCloseButtonViewBuilder(isBanner, countDownTimer)
    } else {
        skipInlineTextButtonBuilder(close, inlineTextButton, countDownTimer)
    }
}

/**
 * Converts the options to a close button view builder for non-banner ads.
 */
internal fun SkipCloseButton.toCloseButtonViewBuilder(
    banner: Boolean,
    countDownTimer: CountDownTimer? = null,
): ((Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CountdownButtonView)? {
    // Unlike the Compose toCloseButton, banners get null here immediately rather than a lambda
    // that yields null.
    if (banner) {
        return null
    }
    // Pixels come from the density of the Context passed at build time and are truncated toward
    // zero. For example, size 30 at density 2.75 gives 82px (from 82.5), padding 10 gives 27px,
    // and the countdown text size is the raw size halved, 15f.
    return { context, state, onClick, onButtonRendered, onTimerFinish ->
        val density = context.resources.displayMetrics.density
        val calculatedIconSizePx = (size.toInt() * density).toInt()

        // The close icon is scaled from the truncated pixel size, e.g. 82 * 0.45 = 36.9 becomes
        // 36px. The inner builder is invoked at once with the same arguments, so this lambda
        // returns the finished view.
        closeCountdownButtonView(
            toGravity(horizontalAlignment, verticalAlignment),
            (padding * density).toInt(),
            foregroundColor.toArgb(),
            calculatedIconSizePx,
            size.toInt() / 2f,
            closeIconButtonPartView(
                R.drawable.moloco_close,
                (calculatedIconSizePx * closeIconScale).toInt(),
                (backgroundColor ?: white).toArgb()
            ),
            countDownTimer = countDownTimer
        ).invoke(
            context,
            state,
            onClick,
            onButtonRendered,
            onTimerFinish
        )
    }
}

/**
 * Builds a skip button view that may show an inline text button.
 */
private fun skipInlineTextButtonBuilder(
    skip: SkipCloseButton,
    inlineTextButton: InlineTextButton?,
    countDownTimer: CountDownTimer?,
): (Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CountdownButtonView {
    // Same pixel math as the close view builder, but the after-countdown part may be an inline
    // text button.
    return { context, state, onClick, onButtonRendered, onTimerFinish ->
        val density = context.resources.displayMetrics.density
        val calculatedIconSizePx = (skip.size.toInt() * density).toInt()
        // The inline button's foreground color, when set, overrides the skip color for both the
        // countdown text and the part.
        val textColor = (inlineTextButton?.foregroundColor ?: skip.foregroundColor).toArgb()

        skipCountdownButtonView(
            toGravity(skip.horizontalAlignment, skip.verticalAlignment),
            (skip.padding * density).toInt(),
            textColor,
            calculatedIconSizePx,
            skip.size.toInt() / 2f,
            createInlineTextButtonParams(
                (calculatedIconSizePx * skipIconScale).toInt(),
                (skip.backgroundColor ?: white).toArgb(),
                textColor,
                inlineTextButton,
                density
            ),
            countDownTimer = countDownTimer
        ).invoke(
            context,
            state,
            onClick,
            onButtonRendered,
            onTimerFinish
        )
    }
}

/**
 * Builds a skip button view showing the skip icon.
 */
private fun skipCountdownButtonBuilder(
    skip: SkipCloseButton,
    countDownTimer: CountDownTimer?
): (Context, Flow<CountdownState>, () -> Unit, (AdCloseIconType) -> Unit, () -> Unit) -> CountdownButtonView {
    // Icon-only skip builder used for endcards. It ignores any inline text button and uses the
    // skip's own color.
    return { context, state, onClick, onButtonRendered, onTimerFinish ->
        val density = context.resources.displayMetrics.density
        val calculatedIconSizePx = (skip.size.toInt() * density).toInt()

        // For example, an 82px button at skipIconScale gives a 32px icon (32.8 truncated).
        skipCountdownButtonView(
            toGravity(skip.horizontalAlignment, skip.verticalAlignment),
            (skip.padding * density).toInt(),
            skip.foregroundColor.toArgb(),
            calculatedIconSizePx,
            skip.size.toInt() / 2f,
            skipIconButtonPartView(
                R.drawable.moloco_skip,
                (calculatedIconSizePx * skipIconScale).toInt(),
                (skip.backgroundColor ?: white).toArgb()
            ),
            countDownTimer = countDownTimer,
        ).invoke(
            context,
            state,
            onClick,
            onButtonRendered,
            onTimerFinish
        )
    }
}

/**
 * Creates the skip button part view: an inline text button when [inlineTextButton] is set,
 * otherwise the skip icon.
 */
private fun createInlineTextButtonParams(
    iconSizePx: Int,
    @ColorInt backgroundColor: Int,
    @ColorInt foregroundColor: Int,
    inlineTextButton: InlineTextButton?,
    density: Float
): CountdownButtonPartView {
    // The inline button size is in dp and converted with the same density, e.g. 20 at density 3
    // gives 60px. Unset fields fall back to the passed icon size and colors, isInline defaults to
    // true, and fontSize stays null when unset.
    return inlineTextButton?.let {
        // As in the Compose part, any position other than "right" in lowercase, including null,
        // places the button on the left.
        skipTextButtonPartView(
            text = it.text ?: "play store",
            size = it.size?.let { buttonSize -> (buttonSize * density).toInt() } ?: iconSizePx,
            backgroundColor = it.backgroundColor?.toArgb() ?: backgroundColor,
            isButtonOnLeft = it.position?.lowercase() != "right",
            isInlineButton = it.isInline ?: true,
            foregroundColor = it.foregroundColor?.toArgb() ?: foregroundColor,
            fontSize = it.fontSize?.toFloat()
        )
    } ?: skipIconButtonPartView(
        R.drawable.moloco_skip,
        iconSizePx,
        backgroundColor
    )
}

/**
 * Builds the CTA button view from [ctaConfig].
 */
private fun createCtaButtonIfNeeded(
    ctaConfig: Cta
): (Context, Flow<Boolean>, StateFlow<AdViewModel.AdPart>, (AdCloseIconType) -> Unit, () -> Unit) -> CtaButtonView {
    // Padding is converted with the density of the Context given when the lambda runs. The
    // background falls back to the accent color, and the inner builder is invoked immediately with
    // that Context.
    return { context, ctaAvailable, currentAdPart, onButtonRendered, onCTA ->
        defaultCtaButtonView(
            ctaAvailable,
            currentAdPart,
            onButtonRendered,
            onCTA,
            toGravity(ctaConfig.horizontalAlignment, ctaConfig.verticalAlignment),
            (ctaConfig.padding * context.resources.displayMetrics.density).toInt(),
            ctaConfig.text,
            ctaConfig.foregroundColor.toArgb(),
            (ctaConfig.backgroundColor ?: defaultAccentColor()).toArgb(),
            ctaConfig.fontSize
        ).invoke(context)
    }
}

/**
 * Converts the options to [VastOptions] rendered with Android views.
 */
private fun AdOptions.toVastOptionsView(
    banner: Boolean,
    adaptiveBlurConfig: AdaptiveBlurConfig = AdaptiveBlurConfig()
): VastOptions {
    // Options are read into locals once, so the renderer lambda below captures these values and
    // the null checks on them smart-cast.
    val playerMute = mute
    val playerProgressBar = progressBar
    val playerVastPrivacyIcon = vastPrivacyIcon
    val playerIsAllAreaClickable = isAllAreaClickable
    val playerCta = cta
    // Banners get no close builder.
    val adCloseCountdownButtonBuilder = if (banner) {
        null
    } else {
        close.toCloseButtonViewBuilder(banner, countDownTimer)
    }
    val skipOptions = skip
    // The player's skip builder is null for banners or when there is no skip configuration;
    // otherwise it can show an inline text button.
    val adSkipCountdownButtonBuilder = if (banner || skipOptions == null) {
        null
    } else {
        skipInlineTextButtonBuilder(skipOptions, inlineTextButton, countDownTimer)
    }
    val endcardsSkipOptions = skip
    // The endcard skip builder follows the same null rule but always uses the skip icon.
    val adSkipCountdownButtonForEndcardsBuilder = if (banner || endcardsSkipOptions == null) {
        null
    } else {
        skipCountdownButtonBuilder(endcardsSkipOptions, countDownTimer)
    }
    // Colors, gravities and dp values are computed here, outside the renderer lambda; only the
    // dp-to-pixel conversion waits for a Context. muteBackgroundArgb stays null when mute has no
    // background color.
    val muteForegroundArgb = playerMute.foregroundColor.toArgb()
    val muteBackgroundArgb = playerMute.backgroundColor?.toArgb()
    val muteGravity = toGravity(playerMute.horizontalAlignment, playerMute.verticalAlignment)
    val mutePaddingDp = playerMute.padding
    // Null when mute has no size, which selects the dimension resource further down.
    val muteControlSizeDp = playerMute.size?.toInt()
    val progressBarForegroundArgb = playerProgressBar?.color?.toArgb()
    val progressBarGravity = playerProgressBar?.let { toGravity(it.horizontalAlignment, it.verticalAlignment) }
    val progressBarPaddingDp = playerProgressBar?.padding
    val vastIconGravity = playerVastPrivacyIcon?.let { toGravity(it.horizontalAlignment, it.verticalAlignment) }
    // Progress bar and privacy icon values stay null when those controls are not configured, and
    // the renderer then returns no view for them.
    val vastIconPaddingDp = playerVastPrivacyIcon?.padding

    // Starts with the same flags as the Compose VastOptions. The renderer here is a lambda on
    // Context and AdViewModel that runs at render time, and a trailing true is passed that the
    // Compose version does not pass.
    return VastOptions(
        playerMute.muted,
        skip?.let { true },
        skip?.delaySeconds ?: 0,
        close.delaySeconds,
        dec?.timer?.delaySeconds?.toInt() ?: 0,
        autoAction?.enabled == true && autoAction.secondaryEnabled,
        autoAction?.enabled == true,
        { context: Context, adViewModel: AdViewModel ->
            val density = context.resources.displayMetrics.density
            // Mute padding is converted with the render-time density, e.g. padding 10 at density 2
            // gives 20px.
            val mutePaddingPx = (mutePaddingDp * density).toInt()
            // A configured size is taken as dp, e.g. 24 at density 2 gives 48px and a 29px icon
            // after rounding 28.8. Without a size, a dimension resource supplies a value already
            // in pixels.
            val muteSizePx = if (muteControlSizeDp != null) {
                (muteControlSizeDp * density).toInt()
            } else {
                context.resources.getDimensionPixelSize(R.dimen.moloco_banner_mute_button_size)
            }
            // Uses a black background. The mute background falls back to a color resource, and a
            // CTA is added only for non-banner ads that have one. The inner renderer is invoked
            // right away with the same Context and AdViewModel.
            defaultVastRendererView(
                backgroundColor = android.graphics.Color.BLACK,
                muteButton = { ctx, isPlayerPlaying, muteFlow ->
                    MuteButtonView(
                        ctx,
                        isPlayerPlaying,
                        muteFlow,
                        muteForegroundArgb,
                        R.drawable.moloco_volume_off,
                        R.drawable.moloco_volume_on,
                        muteSizePx,
                        (muteSizePx * muteIconScale).roundToInt(),
                        muteGravity,
                        mutePaddingPx,
                        muteBackgroundArgb ?: ContextCompat.getColor(ctx, R.color.moloco_button_background),
                        !banner
                    )
                },
                progressBar = if (playerProgressBar != null) {
                    { ctx, isP, prog ->
                        ProgressBarView(
                            ctx,
                            isP,
                            prog,
                            progressBarForegroundArgb!!,
                            progressBarGravity!!,
                            ((progressBarPaddingDp ?: 0) * ctx.resources.displayMetrics.density).toInt()
                        )
                    }
                } else {
                    { _, _, _ -> null }
                },
                vastIcon = if (playerVastPrivacyIcon != null) {
                    { ctx, flow ->
                        VastIconView(
                            ctx,
                            flow,
                            vastIconGravity!!,
                            ((vastIconPaddingDp ?: 0) * ctx.resources.displayMetrics.density).toInt()
                        )
                    }
                } else {
                    { _, _ -> null }
                },
                ctaButton = if (banner || playerCta == null) null else createCtaButtonIfNeeded(playerCta),
                clickableArea = clickableArea(playerIsAllAreaClickable),
                isFullscreen = !banner,
                adSkipCountdownButton = adSkipCountdownButtonBuilder,
                adCloseCountdownButton = adCloseCountdownButtonBuilder,
                adSkipCountdownButtonForEndcards = adSkipCountdownButtonForEndcardsBuilder,
            ).invoke(context, adViewModel)
        },
        renderSettings,
        extraSettings,
        adaptiveBlurConfig,
        true
    )
}

/**
 * Converts the horizontal and vertical alignment to an Android [Gravity].
 */
internal fun toGravity(horizontalAlignment: HorizontalAlignment, verticalAlignment: VerticalAlignment): Int {
    // Both whens have no else branch, so they must cover every value, and any new alignment value
    // needs a mapping here.
    val horizontal = when (horizontalAlignment) {
        HorizontalAlignment.Left, HorizontalAlignment.Start -> Gravity.START
        HorizontalAlignment.Center -> Gravity.CENTER_HORIZONTAL
        HorizontalAlignment.Right, HorizontalAlignment.End -> Gravity.END
    }

    val vertical = when (verticalAlignment) {
        VerticalAlignment.Top -> Gravity.TOP
        VerticalAlignment.Center -> Gravity.CENTER_VERTICAL
        VerticalAlignment.Bottom -> Gravity.BOTTOM
    }

    // Flags combine bitwise, e.g. End with Top gives Gravity.END or Gravity.TOP. START and END are
    // relative, so they flip in right-to-left layouts.
    return horizontal or vertical
}
