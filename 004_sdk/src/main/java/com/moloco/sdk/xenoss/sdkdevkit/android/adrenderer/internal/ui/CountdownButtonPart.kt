/*
 * Models countdown button parts with Compose types such as Painter, Shape, Color, DpSize and
 * TextUnit, where AfterCountdownButtonPart uses resource ids and pixel ints. CountdownTimerPart
 * carries the timer flag and its total and current times as unsigned values, like CountdownState.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit

internal sealed class CountdownButtonPart {
    internal class CountdownTimerPart(
        val enableCountDownTimer: Boolean,
        val totalCountdownTime: UInt,
        val currentCountdownTime: UInt
    ) : CountdownButtonPart()

    class PainterPart(
        val painter: Painter,
        val contentDescription: String?,
        val iconSize: DpSize,
        val backgroundShape: Shape,
        val backgroundColor: Color,
    ) : CountdownButtonPart()

    class LabelPart(
        val text: String
    ) : CountdownButtonPart()

    /**
     * Every styling field except fontSize is required. fontSize stays Unspecified unless set.
     */
    class PainterLabelPart(
        val text: String,
        val painter: Painter,
        val contentDescription: String?,
        val iconSize: DpSize,
        val backgroundShape: Shape,
        val backgroundColor: Color,
        val textFirst: Boolean,
        val useIcon: Boolean,
        val foregroundColor: Color,
        val fontSize: TextUnit = TextUnit.Unspecified
    ) : CountdownButtonPart()
}
