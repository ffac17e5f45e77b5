/*
 * Builds the renderer's option sets for fullscreen and banner ads from a Player settings model.
 * Each control's unsigned padding, size, colors and alignment become Compose button factories. A
 * lazily built default Player feeds the two Default entry points, and the Player extensions split
 * it into VAST options and web view options. Both of those call toCloseButton and the local
 * Alignment mapper. Rewarded fullscreen ads force skip off, and banner mode drops the close
 * button, CTA and progress bar.
 */
package com.moloco.sdk.internal

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.AutoStore
import com.moloco.sdk.internal.ortb.model.Dec
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.internal.ortb.model.HorizontalAlignment
import com.moloco.sdk.internal.ortb.model.Mute
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.internal.ortb.model.ProgressBar
import com.moloco.sdk.internal.ortb.model.SkipClose
import com.moloco.sdk.internal.ortb.model.VerticalAlignment
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdWebViewOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCloseAfterCountdownIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdWebViewRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.adSkipAfterCountdownIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultAdSkipCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultProgressBar
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultReplayButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

// The same skip/close settings instance is shared by the skip and the close button.
private val DefaultPlayerExt by lazy {
    // Values are unsigned and are converted with toInt() before becoming dp or sp. For example,
    // controlSize 30u later gives a 30.dp square close button with a 15.sp countdown font.
    val skipClose = SkipClose(
        delaySeconds = 5u,
        padding = 10u,
        controlSize = 30u,
        horizontalAlignment = HorizontalAlignment.End,
        verticalAlignment = VerticalAlignment.Top,
        foregroundColor = DefaultForegroundColor
    )
    // With dec and vastPrivacyIcon null, deferTimeSeconds becomes 0 and VastIcon falls back to
    // defaultVastIcon(). AutoStore disabled makes both storeUrlOnSkip and autoRedirect false.
    Player(
        skip = skipClose,
        close = skipClose,
        progressBar = ProgressBar(
            padding = 0u,
            horizontalAlignment = HorizontalAlignment.Center,
            verticalAlignment = VerticalAlignment.Bottom,
            foregroundColor = DefaultForegroundColor
        ),
        mute = Mute(
            mute = false,
            padding = 10u,
            horizontalAlignment = HorizontalAlignment.Start,
            verticalAlignment = VerticalAlignment.Top,
            foregroundColor = DefaultForegroundColor
        ),
        dec = null,
        vastPrivacyIcon = null,
        isAllAreaClickable = true,
        autoStore = AutoStore(enabled = false)
    )
}

/**
 * Declared after DefaultPlayerExt, but the lazy block reads it only on first access, and by then
 * this file's top-level values are already initialized.
 */
private val DefaultForegroundColor = MolocoBlue

/**
 * Fallback background for the replay, mute, skip and close buttons when their settings leave
 * backgroundColor null.
 */
private val DefaultBackgroundButtonColor = Color.White

private const val DefaultControlSizeRaw = 30

/**
 * Used only by the replay and mute buttons when their controlSize is null. Skip and close read
 * their own non-null controlSize.
 */
private val DefaultControlSize = DpSize(DefaultControlSizeRaw.dp, DefaultControlSizeRaw.dp)

/**
 * Builds the web view options once and passes the same instance as both adCloseOptions and
 * adWebViewOptions. Both VAST and web view options read their close delay from the same close
 * settings.
 */
internal fun Player.toFullscreenAggregatedOptions(rewarded: Boolean): AggregatedOptions {
    val isBanner = false
    val adWebViewOptions = toAdWebViewOptions(isBanner)

    return AggregatedOptions(
        vastOptions = if (rewarded) {
            // Disable skip button for rewarded ads.
            toVastOptions(isBanner, overrideSkipEnabled = false)
        } else {
            // The default overrideSkipEnabled applies here: skipEnabled is true when skip settings
            // exist, otherwise null.
            toVastOptions(isBanner)
        },
        adCloseOptions = adWebViewOptions,
        adWebViewOptions = adWebViewOptions
    )
}

/**
 * Every call builds new AggregatedOptions, but all calls read the one lazily created default
 * Player.
 */
internal fun DefaultMolocoFullscreenAdAggregatedOptions(rewarded: Boolean) =
    DefaultPlayerExt.toFullscreenAggregatedOptions(rewarded)

/**
 * With isBanner true, the close, CTA and progress bar factories all return null. skipEnabled still
 * follows the default parameter.
 */
internal fun Player.toBannerAggregatedOptions(): AggregatedOptions {
    val bannerAdWebViewOptions = toAdWebViewOptions(isBanner = true)

    return AggregatedOptions(
        vastOptions = toVastOptions(isBanner = true),
        adCloseOptions = bannerAdWebViewOptions, // Banner does not use close button.
        adWebViewOptions = bannerAdWebViewOptions // Banner does not use close button.
    )
}

internal fun DefaultMolocoBannerAggregatedOptions() =
    DefaultPlayerExt.toBannerAggregatedOptions()

/**
 * The default for overrideSkipEnabled is evaluated against this Player's skip, so a missing skip
 * gives skipEnabled null and skipDelaySeconds 0. storeUrlOnSkip needs autoStore present, enabled
 * and set for skip, while autoRedirect only needs it enabled. When isAllAreaClickable is false, a
 * NoopClicksProvider replaces the container click handling.
 */
private fun Player.toVastOptions(
    isBanner: Boolean,
    overrideSkipEnabled: Boolean? = if (skip == null) null else true
) = VastOptions(
    muteEnabled = mute.mute,
    skipEnabled = overrideSkipEnabled,
    skipDelaySeconds = skip?.delaySeconds?.toInt() ?: 0,
    closeDelaySeconds = close.delaySeconds.toInt(),
    deferTimeSeconds = dec?.close?.delaySeconds?.toInt() ?: 0,
    storeUrlOnSkip = autoStore != null && autoStore.enabled && autoStore.onSkip,
    autoRedirect = autoStore?.enabled == true,
    vastRenderer = defaultVastRenderer(
        ReplayButton = {
            replay?.let {
                // A replay controlSize of 40 gives a 40.dp square with a 26.dp icon (40 × 0.65). A
                // null size gives 30.dp with a 19.5.dp icon.
                val controlSize = it.controlSize?.let { dp ->
                    DpSize(
                        dp.toInt().dp,
                        dp.toInt().dp
                    )
                } ?: DefaultControlSize
                // Because this sits inside replay?.let, the ReplayButton factory returns null when
                // no replay settings exist.
                defaultReplayButton(
                    size = controlSize,
                    iconSize = controlSize * 0.65f,
                    backgroundColor = it.backgroundColor ?: DefaultBackgroundButtonColor,
                    alignment = Alignment(it.horizontalAlignment, it.verticalAlignment),
                    padding = PaddingValues(it.padding.toInt().dp),
                    color = it.foregroundColor,
                    icon = painterResource(R.drawable.moloco_replay)
                )
            }
        },
        MuteButton = {
            val controlSize = mute.controlSize?.let { dp ->
                DpSize(
                    dp.toInt().dp,
                    dp.toInt().dp
                )
            } ?: DefaultControlSize
            defaultMuteButton(
                size = controlSize,
                iconSize = controlSize * 0.6f,
                backgroundColor = mute.backgroundColor ?: DefaultBackgroundButtonColor,
                alignment = Alignment(mute.horizontalAlignment, mute.verticalAlignment),
                padding = PaddingValues(mute.padding.toInt().dp),
                color = mute.foregroundColor,
                muteIcon = painterResource(R.drawable.moloco_volume_off),
                unmuteIcon = painterResource(R.drawable.moloco_volume_on)
            )
        },
        AdCloseCountdownButton = toCloseButton(close, isBanner),
        AdSkipCountdownButton = {
            skip?.let {
                // One controlSize drives both the button and its font. For 30, that is a 30.dp
                // button, a 15.sp font and a 12.dp skip icon (30 × 0.4).
                val iconSize = DpSize(it.controlSize.toInt().dp, it.controlSize.toInt().dp)
                // showCountdown is false, so the remaining seconds are not drawn as text. Only the
                // after-countdown icon part is passed in.
                defaultAdSkipCountdownButton(
                    alignment = Alignment(it.horizontalAlignment, it.verticalAlignment),
                    padding = PaddingValues(it.padding.toInt().dp),
                    color = it.foregroundColor,
                    size = iconSize,
                    fontSize = it.controlSize.toInt().sp / 2,
                    showCountdown = false,
                    afterCountdownButtonPart = defaultMolocoSkipAfterCountdownButtonPart(
                        size = iconSize * 0.4f,
                        backgroundColor = it.backgroundColor ?: DefaultBackgroundButtonColor
                    )
                )
            }
        },
        CTAButton = {
            if (isBanner) {
                // Banners get no CTA, even when cta settings are present.
                null
            } else {
                // Returns null when cta settings are absent, so no CTA is drawn.
                cta?.let {
                    // A missing CTA background falls back to MolocoBlue, not the white used for
                    // the other controls.
                    molocoCTAButton(
                        alignment = Alignment(it.horizontalAlignment, it.verticalAlignment),
                        padding = PaddingValues(it.padding.toInt().dp),
                        text = it.text,
                        contentColor = it.foregroundColor,
                        backgroundColor = it.backgroundColor ?: MolocoBlue,
                        imageUri = it.imageUrl
                    )
                }
            }
        },
        ProgressBar = {
            if (isBanner) {
                // Banners never show a progress bar.
                null
            } else {
                // A null progressBar also yields no bar in fullscreen.
                progressBar?.let {
                    defaultProgressBar(
                        alignment = Alignment(it.horizontalAlignment, it.verticalAlignment),
                        padding = PaddingValues(it.padding.toInt().dp),
                        color = it.foregroundColor
                    )
                }
            }
        },
        VastIcon = {
            vastPrivacyIcon?.let {
                // A privacy icon is always requested. Only the placement comes from
                // vastPrivacyIcon, and when that is null, defaultVastIcon() uses its own defaults.
                defaultVastIcon(
                    alignment = Alignment(
                        it.horizontalAlignment,
                        it.verticalAlignment
                    ),
                    padding = PaddingValues(it.padding.toInt().dp)
                )
            } ?: defaultVastIcon()
        },
        overrideVastContainerOnClick = if (isAllAreaClickable) null else NoopClicksProvider()
    )
)

@Composable
private fun defaultMolocoSkipAfterCountdownButtonPart(
    size: DpSize,
    backgroundColor: Color
) = adSkipAfterCountdownIcon(
    painter = painterResource(R.drawable.moloco_skip),
    iconSize = size,
    backgroundColor = backgroundColor
)

/**
 * Both fullscreen and banner web view ads use this. The banner flag reaches toCloseButton, so the
 * banner renderer receives a factory that yields null.
 */
private fun Player.toAdWebViewOptions(isBanner: Boolean) = AdWebViewOptions(
    closeDelaySeconds = close.delaySeconds.toInt(),
    adWebViewRenderer = defaultAdWebViewRenderer(
        adCloseCountdownButton = toCloseButton(close, isBanner)
    )
)

// Banners get no close button.
private fun toCloseButton(
    closeButton: SkipClose,
    isBanner: Boolean
): @Composable () -> (@Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (CustomUserEventBuilderService.UserInteraction.Button) -> Unit) -> Unit)? = closeButton@{
    // Returns before any painter is loaded, so banners never resolve the close drawable.
    if (isBanner) {
        return@closeButton null
    }
    // For controlSize 30, the button is 30.dp, the close glyph is 13.5.dp (30 × 0.45) and the font
    // is 15.sp.
    val controlSize = DpSize(closeButton.controlSize.toInt().dp, closeButton.controlSize.toInt().dp)
    defaultAdCloseCountdownButton(
        alignment = Alignment(
            closeButton.horizontalAlignment,
            closeButton.verticalAlignment
        ),
        padding = PaddingValues(closeButton.padding.toInt().dp),
        color = closeButton.foregroundColor,
        size = controlSize,
        fontSize = closeButton.controlSize.toInt().sp / 2,
        showCountdown = false,
        afterCountdownButtonPart = adCloseAfterCountdownIcon(
            painter = painterResource(R.drawable.moloco_close),
            iconSize = controlSize * 0.45f,
            backgroundColor = closeButton.backgroundColor ?: DefaultBackgroundButtonColor
        )
    )
}

// Unknown combinations fall back to the top start corner.
private fun Alignment(
    horizontalAlignment: HorizontalAlignment,
    verticalAlignment: VerticalAlignment
) = when {
    // Left and Right map to the same layout-direction-aware Start and End alignments. In
    // right-to-left layouts, Left therefore places the control on the right.
    verticalAlignment == VerticalAlignment.Top && (horizontalAlignment == HorizontalAlignment.Start || horizontalAlignment == HorizontalAlignment.Left) -> Alignment.TopStart
    verticalAlignment == VerticalAlignment.Top && horizontalAlignment == HorizontalAlignment.Center -> Alignment.TopCenter
    verticalAlignment == VerticalAlignment.Top && (horizontalAlignment == HorizontalAlignment.End || horizontalAlignment == HorizontalAlignment.Right) -> Alignment.TopEnd
    verticalAlignment == VerticalAlignment.Center && (horizontalAlignment == HorizontalAlignment.Start || horizontalAlignment == HorizontalAlignment.Left) -> Alignment.CenterStart
    // Center on both axes maps to the exact middle of the box.
    verticalAlignment == VerticalAlignment.Center && horizontalAlignment == HorizontalAlignment.Center -> Alignment.Center
    verticalAlignment == VerticalAlignment.Center && (horizontalAlignment == HorizontalAlignment.End || horizontalAlignment == HorizontalAlignment.Right) -> Alignment.CenterEnd
    verticalAlignment == VerticalAlignment.Bottom && (horizontalAlignment == HorizontalAlignment.Start || horizontalAlignment == HorizontalAlignment.Left) -> Alignment.BottomStart
    verticalAlignment == VerticalAlignment.Bottom && horizontalAlignment == HorizontalAlignment.Center -> Alignment.BottomCenter
    // The default progress bar (Bottom with Center) resolves to BottomCenter through the row just
    // above.
    verticalAlignment == VerticalAlignment.Bottom && (horizontalAlignment == HorizontalAlignment.End || horizontalAlignment == HorizontalAlignment.Right) -> Alignment.BottomEnd
    else -> Alignment.TopStart
}

/**
 * The renderer's end card from the bid's settings.
 */
internal fun Dec.toXenossDEC(): DEC = DEC(appIconUri = appIconUrl, appName = appName, cta = cta)
