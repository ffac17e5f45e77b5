/*
 * Renders a full-screen black card with an app icon, an optional app name and a rounded
 * call-to-action button, all centered in one column. The card and its button both invoke the same
 * onClick. Colors come from the two file-level constants, and the preview renders the card with
 * sample values inside MaterialTheme.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

private val CTAColor = Color(71, 118, 238)
private val TextColor = Color.White

@Composable
fun  DEC(
    modifier: Modifier = Modifier,
    appIconUri: String?,
    appName: String?,
    cta: String?,
    onClick: () -> Unit
) {
    // The clickable modifier on the full-size column makes a tap anywhere on the card trigger
    // onClick, not just a tap on the button.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 128dp size reserves the icon's space whatever appIconUri holds, including
        // null, so the elements below keep the same position.
        AsyncImage(
            model = appIconUri,
            contentDescription = null,
            modifier = Modifier
                .size(128.dp),
        )
        // When appName is null, both the 12dp spacer and the name are skipped, so the button sits
        // only 8dp below the icon.
        appName?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = it,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Button(
            onClick = onClick,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(backgroundColor = CTAColor, contentColor = TextColor),
        ) {
            // A null cta becomes an empty label, so the button is still shown, with no text.
            Text(
                text = cta ?: "",
                color = TextColor,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Preview
@Composable
private fun DECPreview() {
    MaterialTheme {
        DEC(
            appIconUri = "https://static.wikia.nocookie.net/pixelmon-generations/images/c/c8/Eevee.png/revision/latest?cb=20220909070707",
            appName = "This is an long app name to Demonstrate wrapping.",
            cta = "asda",
            onClick = {}
        )
    }
}
