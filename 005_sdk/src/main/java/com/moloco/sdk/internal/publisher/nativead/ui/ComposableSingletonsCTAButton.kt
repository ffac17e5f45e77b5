/*
 * Holds one composable lambda that shows the small and medium call-to-action buttons with the same
 * label. They are stacked in a column from the top-left, and the lambda is stored once on a
 * singleton object.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCTAButton {
    // Shows the small and the medium CTA button stacked in a column.
    internal val `lambda-1`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CTASmall(text = "Download Now", onClick = {
                TODO()
            })
            // A fixed 10.dp square gap separates the two buttons. Inside the Column only its
            // height adds vertical spacing.
            Spacer(
                modifier = Modifier.size(10.dp)
            )
            CTAMedium(text = "Download Now", onClick = {
            })
        }
    }
}
