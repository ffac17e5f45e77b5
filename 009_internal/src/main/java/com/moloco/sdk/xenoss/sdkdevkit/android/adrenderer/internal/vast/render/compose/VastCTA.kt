/*
 * Renders a 48dp-tall outlined call-to-action button with an optional rounded image thumbnail
 * before a single-line label. defaultCTAButtonContent shows this button only while the current ad
 * part is linear or companion. It wraps the button in TrackableButton so that its rendering is
 * reported as a CTA button. It also merges the CTA handler with an optional extra click handler.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.Theme

@Composable
fun VastCTA(
    modifier: Modifier = Modifier,
    imageUri: String? = null,
    text: String,
    color: Color = MaterialTheme.colors.primary,
    onClick: () -> Unit,
) {
    // Height is fixed and width is capped at 156dp, so long labels cannot widen the button;
    // animateContentSize animates size changes, such as the image appearing next to the text.
    OutlinedButton(
        modifier = modifier
            .height(48.dp)
            .widthIn(max = 156.dp)
            .animateContentSize(),
        contentPadding = PaddingValues(horizontal = CTA_PADDING),
        onClick = onClick,
    ) {
        // With a null imageUri the label is shown alone, without the image or the spacer.
        if (imageUri != null) {
            // The 36dp image is clipped with a 4dp corner radius and has no content description.
            AsyncImage(
                modifier = Modifier
                    .clip(RoundedCornerShape(CTA_PADDING))
                    .size(36.dp),
                model = imageUri,
                contentDescription = null
            )
            Spacer(Modifier.width(CTA_PADDING))
        }
        // maxLines = 1 keeps the label on one line inside the 156dp width cap.
        Text(
            text = text,
            color = color,
            maxLines = 1
        )
    }
}

/**
 * The same 4dp value serves as the horizontal content padding, the image corner radius and the gap
 * between image and text.
 */
private val CTA_PADDING = 4.dp

@Preview
@Composable
private fun VastCTAPreview() {
    Theme {
        VastCTA(
            text = "click the button"
        ) {

        }
    }
}

/**
 * Content of the CTA button's animated visibility (see [defaultCTAButton]): a tracked CTA on the
 * linear and companion parts, nothing on the others.
 */
@Composable
internal fun defaultCTAButtonContent(
    onButtonRendered: (Button) -> Unit,
    currentAdPart: AdViewModel.AdPart?,
    imageUri: String?,
    text: String?,
    color: Color,
    onCTA: () -> Unit,
    extraOnClick: (() -> Unit)?,
) {
    // For any other ad part, or a null one, nothing is composed and no rendered button is
    // reported.
    if (currentAdPart is AdViewModel.AdPart.Companion || currentAdPart is AdViewModel.AdPart.Linear) {
        // The modifier that TrackableButton supplies is forwarded to VastCTA, and a null text
        // becomes an empty label.
        TrackableButton(buttonType = Button.ButtonType.CTA, onButtonRendered = onButtonRendered) { modifier ->
            VastCTA(
                modifier = modifier,
                imageUri = imageUri,
                text = text ?: "",
                color = color,
                onClick = remember(onCTA, extraOnClick) {
                    {
                        // onCTA always runs before extraOnClick, and extraOnClick is skipped when
                        // it is null.
                        onCTA()
                        extraOnClick?.invoke()
                    }
                },
            )
        }
    }
}
