/*
 * Detects taps in Compose pointer input, including downs that other handlers already consumed, and
 * reports the down and up positions to onTap. Each gesture waits for the first down, then
 * awaitUnconsumedTapUp checks each event twice. On the Initial pass it looks for all pointers up,
 * a consumed change or a pointer out of bounds. On the Final pass it looks for consumption by
 * other handlers. The shared PressGestureScope is reset for each gesture and then cancelled or
 * released, depending on the outcome.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.touch

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isOutOfBounds
import kotlinx.coroutines.coroutineScope

internal suspend fun PointerInputScope.detectUnconsumedTap(
    onTap: (Offset?, Offset?) -> Unit,
) {
    val pressScope = PressGestureScope(this)

    forEachGesture {
        coroutineScope {
            pressScope.reset()

            awaitPointerEventScope {
                val down = awaitFirstDown(requireUnconsumed = false)
                // The down is consumed only when its pressed state just changed.
                if (down.pressed != down.previousPressed) down.consume()

                val up = awaitUnconsumedTapUp()
                // A null result means a change was consumed or left the bounds first, so onTap is
                // skipped.
                if (up == null) {
                    pressScope.cancel()
                } else {
                    pressScope.release()
                    onTap(down.position, up.position)
                }
            }
        }
    }
}

/**
 * Waits until all pointers are up and returns the first change, or null when a change
 * was consumed or left the bounds before that.
 */
private suspend fun AwaitPointerEventScope.awaitUnconsumedTapUp(): PointerInputChange? {
    while (true) {
        val initialEvent = awaitPointerEvent(pass = PointerEventPass.Initial)
        // Only the first change is returned, so with several pointers the reported up position is
        // that of the change at index 0.
        if (initialEvent.changes.fastAll(PointerInputChange::changedToUp)) {
            return initialEvent.changes[0]
        }
        if (initialEvent.changes.fastAny {
                it.isConsumed || it.isOutOfBounds(size, extendedTouchPadding)
            }
        ) {
            return null
        }
        // Lets other handlers consume the event before checking it again.
        val finalEvent = awaitPointerEvent(pass = PointerEventPass.Final)
        if (finalEvent.changes.fastAny(PointerInputChange::isConsumed)) {
            return null
        }
    }
}

private inline fun <T> List<T>.fastForEach(action: (T) -> Unit) {
    for (index in 0 until size) action(this[index])
}

/**
 * Walks the list by index without an iterator and stops at the first element that fails the
 * predicate.
 */
private inline fun <T> List<T>.fastAll(predicate: (T) -> Boolean): Boolean {
    for (index in 0 until size) {
        if (!predicate(this[index])) return false
    }
    return true
}

private inline fun <T> List<T>.fastAny(predicate: (T) -> Boolean): Boolean {
    for (index in 0 until size) {
        if (predicate(this[index])) return true
    }
    return false
}
