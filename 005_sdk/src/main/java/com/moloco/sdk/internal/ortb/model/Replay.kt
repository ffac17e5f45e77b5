/*
 * Serializable model for padding, alignment, size and colors, with snake_case JSON keys and
 * Compose colors converted by ColorSerializer.
 */
package com.moloco.sdk.internal.ortb.model

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON missing control_size or background_color still decodes with null; the other four fields
 * have no defaults and must be present.
 */
@Serializable
internal class Replay(
    @SerialName("padding") val padding: UInt,
    @SerialName("horizontal_alignment") val horizontalAlignment: HorizontalAlignment,
    @SerialName("vertical_alignment") val verticalAlignment: VerticalAlignment,
    @SerialName("foreground_color")
    @Serializable(with = ColorSerializer::class)
    val foregroundColor: Color,
    @SerialName("control_size") val controlSize: UInt? = null,
    @SerialName("background_color")
    @Serializable(with = ColorSerializer::class)
    val backgroundColor: Color? = null,
)
