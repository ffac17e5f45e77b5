/*
 * Lays out a medium-size native ad as a vertical stack inside NativeContainer: an icon-and-text
 * row, then the media supplied by the caller, then a call-to-action button. Every text, image and
 * click handler comes from one NativeTemplateBaseData value, and its optional sponsored and rating
 * fields decide which parts appear. The container reports through hasHeader whether a header sits
 * above the content, and the row's top padding follows that. A private preview supplies sample
 * data and a red placeholder for the media.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.moloco.sdk.internal.publisher.nativead.ui.CTAMedium
import com.moloco.sdk.internal.publisher.nativead.ui.IconImageMedium
import com.moloco.sdk.internal.publisher.nativead.ui.RatingMedium
import com.moloco.sdk.internal.publisher.nativead.ui.SponsorTextMedium
import com.moloco.sdk.internal.publisher.nativead.ui.TitleMedium

/**
 * Renders Native Medium size ad.
 *
 * @param content The composable function that renders the media content.
 *
 * @sample NativeMediumPreview
 */
@Composable
internal fun NativeMedium(
    modifier: Modifier = Modifier,
    data: NativeTemplateBaseData,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same nullable sponsored field drives both the container's sponsored label and the
    // SponsorTextMedium line below, so the two always appear or disappear together.
    val topHeaderIsDisplayed = data.sponsored != null

    // Privacy and main-link clicks are handed to the container rather than wired here; the lambda
    // it runs receives hasHeader.
    NativeContainer(
        modifier = modifier,
        showSponsoredLabel = topHeaderIsDisplayed,
        privacyOnClick = data.privacyOnClick,
        containerOnClick = data.mainLinkOnClick,
    ) { hasHeader ->
        Row(
            modifier = Modifier.padding(
                start = NativeMediumContentHorizontalPadding,
                // No extra top padding when the header is shown above the content.
                top = if (hasHeader) {
                    0.dp
                } else {
                    // Without a header, 16.dp keeps the row from touching the container's top
                    // edge.
                    16.dp
                },
                end = NativeMediumContentHorizontalPadding,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon sits to the left of the text column, and the row centers both vertically.
            IconImageMedium(imageUri = data.icon.uri, onClick = data.icon.onClick)
            Column(
                modifier = Modifier.padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TitleMedium(text = data.title.text, onClick = data.title.onClick)
                // Null optional fields emit nothing, so the column simply becomes shorter instead
                // of leaving an empty slot.
                data.sponsored?.let {
                    SponsorTextMedium(text = it.text, onClick = it.onClick)
                }
                data.rating?.let {
                    // toInt() truncates the float, so a rating of 4.5f reaches RatingMedium as 4
                    // stars.
                    RatingMedium(
                        stars = it.stars.toInt(),
                        outOf = it.outOf,
                        onClick = it.onClick,
                    )
                }
            }
        }
        // The caller's media is invoked with the container's ColumnScope as receiver, which places
        // it between the header row and the CTA.
        content()
        CTAMedium(text = data.cta.text, onClick = data.cta.onClick)
    }
}

@Composable
private fun NativeMediumPreview() {
    MaterialTheme {
        NativeMedium(
            content = {
                Box(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .clip(MaterialTheme.shapes.small)
                        .background(Color.Red),
                )
            },
            data = NativeTemplateBaseData(
                title = NativeTemplateBaseData.TextField(
                    text = "Some brand caption Some brand caption Some brand caption",
                    onClick = {},
                ),
                sponsored = NativeTemplateBaseData.TextField(
                    text = "Sponsored",
                    onClick = {},
                ),
                icon = NativeTemplateBaseData.Image(
                    uri = "https://cdn.example/icon.png",
                    onClick = {},
                ),
                rating = NativeTemplateBaseData.Rating(
                    stars = 4.5f,
                    outOf = 5,
                    onClick = {},
                ),
                cta = NativeTemplateBaseData.CTA(
                    text = "Install",
                    onClick = {},
                ),
                privacyOnClick = {},
                mainLinkOnClick = {},
            ),
        )
    }
}

/**
 * The same value is used as both the start and end padding of the icon row.
 */
internal val NativeMediumContentHorizontalPadding = 19.dp
