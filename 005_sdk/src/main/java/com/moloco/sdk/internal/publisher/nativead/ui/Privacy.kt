/*
 * Draws a 20 dp privacy icon that runs the caller's click handler, with a themed preview.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.moloco.sdk.R

@Composable
internal fun Privacy(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Color.Unspecified keeps the drawable's own colours instead of tinting it with the content
    // colour.
    Icon(
        painter = painterResource(R.drawable.moloco_privacy),
        contentDescription = "privacy",
        modifier = modifier
            .requiredSize(20.dp)
            .clickable(onClick),
        tint = Color.Unspecified,
    )
}

@Preview
@Composable
private fun PrivacyPreview() {
    MaterialTheme {
        // The empty trailing lambda fills the required onClick, so tapping does nothing here.
        Privacy(Modifier) {
        }
    }
}
