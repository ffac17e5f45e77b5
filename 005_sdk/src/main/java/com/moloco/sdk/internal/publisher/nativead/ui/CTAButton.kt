/*
 * Draws the native ad's call-to-action buttons: a fixed 94 by 30 dp small one with 3 dp rounded
 * corners and 10 sp text, and a full-width, 33 dp high medium one with square corners and 12 sp
 * text. Both public composables only choose size, shape and font size, then delegate to the
 * private CTA. CTA renders a blue Material Button with white, single-line, semi-bold text. The
 * caller's modifier comes first, and the size modifiers are chained after it.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.moloco.sdk.internal.MolocoBlue

private val CTASmallShape = RoundedCornerShape(3.dp)
private val CTASmallFontSize: TextUnit = 10.sp
private val CTAMediumShape: Shape = RectangleShape
private val CTAMediumFontSize: TextUnit = 12.sp

/**
 * Zero vertical padding leaves the whole 30 or 33 dp button height for the text.
 */
private val CTAPadding: PaddingValues = PaddingValues(
    horizontal = 10.dp,
    vertical = 0.dp,
)

@Composable
fun CTASmall(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
) {
    CTA(
        modifier = modifier.size(width = 94.dp, height = 30.dp),
        shape = CTASmallShape,
        fontSize = CTASmallFontSize,
        text = text,
        onClick = onClick,
    )
}

@Composable
fun CTAMedium(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
) {
    CTA(
        modifier = modifier
            .fillMaxWidth()
            .height(33.dp),
        shape = CTAMediumShape,
        fontSize = CTAMediumFontSize,
        text = text,
        onClick = onClick,
    )
}

@Composable
private fun CTA(
    modifier: Modifier = Modifier,
    shape: Shape,
    fontSize: TextUnit,
    text: String,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = ButtonDefaults.textButtonColors(
            backgroundColor = MolocoBlue,
            contentColor = Color.White,
        ),
        contentPadding = CTAPadding,
    ) {
        // The text gets no click handler of its own; taps are handled by the Button's onClick.
        NativeAdText(
            text = text,
            fontSize = fontSize,
            maxLines = 1,
            fontWeight = FontWeight.W600,
            onClick = null,
        )
    }
}

/**
 * Wraps an empty Column, so the preview renders nothing.
 */
@Composable
private fun CTAPreview() {
    MaterialTheme {
        Column {
        }
    }
}
