/*
 * Turns a view's touch events into a tap callback. ACTION_DOWN starts a press. ACTION_CANCEL or a
 * move outside the view drops it. An ACTION_UP inside the view while still pressed reports the
 * down and up positions to onTap.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.touch

import android.view.MotionEvent
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.touch.model.TouchOffset

class TapDetector(
    private val onTap: (TouchOffset?, TouchOffset?) -> Unit,
) {
    /**
     * Once a press is cleared, it stays cleared: a pointer that comes back into the view before
     * lifting still gives no tap.
     */
    private var pressed = false
    private var downX = 0f
    private var downY = 0f

    fun onTouchEvent(
        view: View,
        event: MotionEvent,
    ) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_UP -> {
                // The bounds are inclusive: in a 100-wide view, lifting at x=100 still taps, but
                // lifting at x=101 does not.
                val tapped = pressed && !isOutOfBounds(view, event.x, event.y)
                pressed = false
                if (tapped) {
                    onTap(
                        OffsetFactory.create(downX, downY),
                        OffsetFactory.create(event.x, event.y),
                    )
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (pressed && isOutOfBounds(view, event.x, event.y)) {
                    pressed = false
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                pressed = false
            }
        }
    }

    private fun isOutOfBounds(
        view: View,
        x: Float,
        y: Float,
    ): Boolean = x < 0 || x > view.width || y < 0 || y > view.height
}
