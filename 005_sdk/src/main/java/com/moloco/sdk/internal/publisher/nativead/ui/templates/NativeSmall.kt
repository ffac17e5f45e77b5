/*
 * Renders the small native ad layout: an icon on the left, then a column with the title above a
 * row in which the sponsor text and rating stack on the left and the call-to-action button sits on
 * the right. NativeContainer wraps everything. It receives the outer modifier, the privacy and
 * main-link click handlers, and whether to show a sponsored label, then calls the content block
 * with hasHeader. Each asset forwards its own onClick from data, so taps on individual pieces go
 * to their own handlers.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.moloco.sdk.internal.publisher.nativead.ui.CTASmall
import com.moloco.sdk.internal.publisher.nativead.ui.IconImageSmall
import com.moloco.sdk.internal.publisher.nativead.ui.RatingSmall
import com.moloco.sdk.internal.publisher.nativead.ui.SponsorTextSmall
import com.moloco.sdk.internal.publisher.nativead.ui.TitleSmall

/**
 * Inset between the container edge and the content row on start and end. The vertical value always
 * applies at the bottom, and at the top only when no header is present.
 */
private val ContentHorizontalPadding = 14.dp
private val ContentVerticalPadding = 18.dp
/**
 * Gap placed before the text column and before the CTA, separating each from the element to its
 * left.
 */
private val AssetHorizontalPadding = 10.dp

@Composable
internal fun NativeSmall(
    modifier: Modifier = Modifier,
    data: NativeTemplateBaseData,
) {
    // The sponsored label is requested only when sponsor data exists, and the content block's
    // hasHeader sets the row's top padding to 0.dp.
    NativeContainer(
        modifier,
        showSponsoredLabel = data.sponsored != null,
        privacyOnClick = data.privacyOnClick,
        containerOnClick = data.mainLinkOnClick
    ) { hasHeader ->
        Row(
            modifier =
                Modifier.padding(
                    start = ContentHorizontalPadding,
                    top = if (hasHeader) 0.dp else ContentVerticalPadding,
                    end = ContentHorizontalPadding,
                    bottom = ContentVerticalPadding,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconImageSmall(imageUri = data.icon.uri, onClick = data.icon.onClick)

            Column(
                modifier = Modifier.padding(start = AssetHorizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TitleSmall(text = data.title.text, onClick = data.title.onClick)

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives this column the width left over after the CTA is measured,
                    // so the button stays at the row's end even when sponsor and rating are both
                    // absent.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        data.sponsored?.let { sponsored ->
                            SponsorTextSmall(text = sponsored.text, onClick = sponsored.onClick)
                        }
                        // toInt drops any fraction, so 4.7 stars draws as 4.
                        data.rating?.let { rating ->
                            RatingSmall(stars = rating.stars.toInt(), outOf = rating.outOf, onClick = rating.onClick)
                        }
                    }

                    CTASmall(
                        modifier = Modifier.padding(start = AssetHorizontalPadding),
                        data.cta.text,
                        data.cta.onClick
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun NativeSmallPreview() {
    MaterialTheme {
        NativeSmall(
            modifier = Modifier.padding(16.dp),
            data = previewBaseData
        )
    }
}
