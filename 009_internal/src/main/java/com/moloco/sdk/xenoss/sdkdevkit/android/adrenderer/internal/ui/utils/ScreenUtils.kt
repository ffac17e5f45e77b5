/*
 * Converts pixel values into the dp positions and sizes used in button interaction data, using the
 * system display density.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils

import android.content.res.Resources
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Size

/**
 * Pixels to dp (the device's density) for interaction data.
 */
object ScreenUtils {
    /**
     * Read from system resources on every call, not from an activity's context.
     */
    private val density: Float get() = Resources.getSystem().displayMetrics.density

    /**
     * Example: at density 2.0, 300 px becomes 150 dp.
     */
    fun toDp(px: Float): Float = px / density

    fun toDp(px: Int): Float = toDp(px.toFloat())

    fun Offset.toPosition(): Position = Position(toDp(x), toDp(y))

    fun toButton(coordinates: LayoutCoordinates, buttonType: ButtonType): Button {
        // Relative to the Compose root, not the screen.
        val position = coordinates.positionInRoot()
        return Button(
            buttonType,
            Position(toDp(position.x), toDp(position.y)),
            Size(toDp(coordinates.size.width), toDp(coordinates.size.height)),
        )
    }

    /**
     * False for defaultButton's zero size, so a button that is not laid out yet fails this check.
     */
    fun isNotZero(button: Button): Boolean = button.size.widthDp > 0f && button.size.heightDp > 0f
}

/**
 * A button of [buttonType] that is not laid out yet.
 */
fun defaultButton(buttonType: ButtonType): Button = Button(buttonType, Position(0f, 0f), Size(0f, 0f))
