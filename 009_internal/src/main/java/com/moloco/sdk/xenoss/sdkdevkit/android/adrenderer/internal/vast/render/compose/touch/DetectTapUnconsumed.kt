/*
 * Tap detection for pointerInput that reports where each completed tap went down, while leaving
 * every event unconsumed.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.touch

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Calls [onTap] with the position of each tap, without consuming it, so that what lies under the
 * tapped element sees the tap too.
 */
internal suspend fun PointerInputScope.detectTapUnconsumed(onTap: (Offset) -> Unit) {
    awaitEachGesture {
        // The Initial pass sees events before child elements do, and requireUnconsumed = false
        // also counts presses that a child has already taken.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
        // A cancelled gesture yields no tap, and the position reported is the press position, not
        // the release position.
        if (up != null) onTap(down.position)
    }
}
