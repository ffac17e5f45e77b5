/*
 * Draws one line of native ad text by default in the bundled Inter font, with zero letter spacing
 * and an ellipsis when it overflows. Callers set color, size and weight, and may pass a click
 * handler, which is handed to the modifier.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.moloco.sdk.R

/**
 * Built once and shared by every call.
 */
private val NativeAdTextFont = FontFamily(Font(R.font.inter_regular))

/**
 * Unset color, size and weight fall back to Text's own styling.
 */
@Composable
internal fun NativeAdText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = Color.Unspecified,
    maxLines: Int = 1,
    fontWeight: FontWeight? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: (() -> Unit)?
) {
    // With maxLines at 1, a long title ends in an ellipsis.
    Text(
        modifier = modifier.clickable(onClick = onClick),
        text = text,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = NativeAdTextFont, // Use the custom font
        letterSpacing = 0.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}
