/*
 * Builds the call-to-action button shown over a VAST ad in Compose. molocoCTAButton captures
 * styling options and returns a composable lambda with a BoxScope receiver; the ad renderer calls
 * it with availability, a flow of the current ad part, a render callback and a click callback. The
 * lambda collects the flow, animates the button in and out with ctaAvailable, and draws it only
 * during the Companion and Linear parts. Each drawn button is wrapped in TrackableButton, which
 * reports rendering through onButtonRendered, and MolocoVastCTA draws the rounded button with an
 * optional image.
 */
package com.moloco.sdk.internal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_AD_BUTTON_PADDING
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel.AdPart
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.TrackableButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

import kotlinx.coroutines.flow.StateFlow

/**
 * Default background colour for the button.
 */
val MolocoBlue = Color(0xFF0280FB)

/**
 * Uses a single bold font from the SDK's resources for the button label.
 */
private val MolocoFontFamily =
    FontFamily(
        Font(com.moloco.sdk.R.font.montserrat_bold),
    )

@Composable
internal fun molocoCTAButton(
    alignment: Alignment = Alignment.BottomEnd,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    text: String = stringResource(R.string.com_moloco_sdk_xenoss_player_learn_more),
    contentColor: Color = Color.White,
    backgroundColor: Color = MolocoBlue,
    imageUri: String? = null,
): (
        @Composable
        BoxScope.(
            ctaAvailable: Boolean,
            currentAdPartFlow: StateFlow<AdPart?>,
            onButtonRendered: (Button) -> Unit,
            onCTA: () -> Unit
        ) -> Unit
) = { ctaAvailable, currentAdPartFlow, onButtonRendered, onCTA ->
    val currentAdPart by currentAdPartFlow.collectAsState()
    AnimatedVisibility(
        visible = ctaAvailable,
        modifier =
        Modifier
            .align(alignment)
            .displayCutoutPadding().padding(padding),
        content = {
            when (currentAdPart) {
                is AdPart.Companion -> TrackableButton(
                    buttonType = Button.ButtonType.CTA,
                    onButtonRendered = onButtonRendered,
                ) {
                    // The button's Row is built on the modifier that TrackableButton supplies, so
                    // that modifier comes before the styling MolocoVastCTA adds.
                    MolocoVastCTA(
                        modifier = it,
                        imageUri = imageUri,
                        text = text,
                        contentColor = contentColor,
                        backgroundColor = backgroundColor,
                        onClick = onCTA,
                    )
                }

                is AdPart.Linear -> TrackableButton(
                    buttonType = Button.ButtonType.CTA,
                    onButtonRendered = onButtonRendered,
                ) {
                    // Same button as for the Companion part, so both parts look and behave the
                    // same.
                    MolocoVastCTA(
                        modifier = it,
                        imageUri = imageUri,
                        text = text,
                        contentColor = contentColor,
                        backgroundColor = backgroundColor,
                        onClick = onCTA,
                    )
                }

                // No CTA for the remaining ad parts.
                is AdPart.DEC -> {}

                // Before any ad part is emitted the value is null, so nothing is drawn even if
                // ctaAvailable is true.
                null -> {}
            }
        },
    )
}

/**
 * Draws the rounded button, with an optional image before the label.
 */
@Composable
private fun MolocoVastCTA(
    modifier: Modifier = Modifier,
    imageUri: String? = null,
    text: String,
    contentColor: Color,
    backgroundColor: Color,
    onClick: () -> Unit,
) {
    // One shape clips both the Row and the image, so their corners match.
    val shape = RoundedCornerShape(4.dp)
    // Modifier order matters: clip comes before background and clickable, so the fill and the
    // click area both follow the rounded corners; widthIn caps the button at 164dp wide.
    Row(
        modifier =
        modifier
            .widthIn(max = 164.dp)
            .clip(shape)
            .background(color = backgroundColor)
            .animateContentSize()
            .clickable(
                onClickLabel = "CTA",
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 4dp spacer and the 36dp image appear only when imageUri is non-null.
        imageUri?.let {
            Spacer(Modifier.width(4.dp))
            AsyncImage(
                model = imageUri,
                contentDescription = null,
                modifier = Modifier
                    .size(36.dp)
                    .clip(shape),
            )
        }
        // With 15dp horizontal padding on each side, the label gets at most 164 - 30 = 134dp
        // without an image, or 134 - 4 - 36 = 94dp with one; maxLines = 1 cuts off anything
        // longer.
        Text(
            text = text,
            modifier =
            Modifier.padding(
                horizontal = 15.dp,
                vertical = 12.dp,
            ),
            color = contentColor,
            fontFamily = MolocoFontFamily,
            maxLines = 1,
        )
    }
}
