/*
 * Wraps content in a dark MaterialTheme with white as the primary color.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The renderer's theme: white controls on the ad's dark background.
 */
@Composable
fun Theme(content: @Composable () -> Unit) {
    MaterialTheme(colors = darkColors(primary = Color.White), content = content)
}
