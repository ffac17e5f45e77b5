/*
 * Draws the white outer frame shared by native ad templates. It is a column that takes the
 * container click, may begin with a fixed-height row for the sponsor label and privacy button, and
 * then runs the caller's content slot. The content slot is told whether that top row was drawn, so
 * a template can adjust its own layout to the space above it. The preview shows the frame with
 * both top-row items and no container click.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.moloco.sdk.internal.publisher.nativead.ui.Privacy
import com.moloco.sdk.internal.publisher.nativead.ui.SponsorLabel
import com.moloco.sdk.internal.publisher.nativead.ui.clickable

private val NativeBannerBackground = Color.White

@Composable
internal fun NativeContainer(
    modifier: Modifier = Modifier,
    showSponsoredLabel: Boolean,
    privacyOnClick: (() -> Unit)?,
    containerOnClick: (() -> Unit)?,
    content: @Composable ColumnScope.(showTopRow: Boolean) -> Unit,
) {
    // IntrinsicSize.Max sets the column to the widest intrinsic width among its children, so the
    // top row and the content share one width instead of each taking only what it needs.
    Column(
        modifier = modifier
            .background(NativeBannerBackground)
            .clickable(containerOnClick)
            .width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top row holds the sponsor label and the privacy button; it is shown when either is present.
        val showTopRow = showSponsoredLabel || privacyOnClick != null
        if (showTopRow) {
            // The row is fixed at 20dp tall, so the sponsor label and the privacy button have to
            // fit within that height.
            Row(
                modifier = Modifier.height(20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (showSponsoredLabel) {
                    SponsorLabel(
                        modifier = Modifier.padding(
                            start = 1.dp,
                            top = 1.dp,
                        ),
                    )
                }
                if (privacyOnClick !== null) {
                    // The weighted spacer takes all leftover row width and pushes the privacy
                    // button to the end, so the button sits at the right even when no sponsor
                    // label is drawn.
                    Spacer(modifier = Modifier.weight(1f))
                    Privacy(onClick = privacyOnClick)
                }
            }
        }
        // Content is drawn below the top row and runs whether or not that row was shown, receiving
        // the same flag that decided it.
        content(showTopRow)
    }
}

@Composable
private fun NativeContainerPreview() {
    MaterialTheme {
        NativeContainer(
            showSponsoredLabel = true,
            privacyOnClick = { },
            containerOnClick = null,
        ) {
        }
    }
}
