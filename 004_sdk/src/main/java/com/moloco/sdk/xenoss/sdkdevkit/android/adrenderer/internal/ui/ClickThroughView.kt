/*
 * A transparent view that fills its FrameLayout parent and turns a touch-down into screen-space
 * click coordinates. It then fires an optional tracking URL and an optional clickthrough URL.
 * handleClick is a suspend function, so it must be called from a coroutine.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.moloco.sdk.internal.SdkEventUrlTracker
import com.moloco.sdk.internal.createSdkEventUrlTracker
import com.moloco.sdk.internal.services.ClickthroughService
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.model.ClickCoordinates
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ClickThroughView(context: Context) : View(context) {
    init {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.TRANSPARENT)
    }

    suspend fun handleClick(
        event: MotionEvent,
        clickthroughService: ClickthroughService,
        experimentClickTrackingUrl: String?,
        experimentClickthroughUrl: String?,
        buttonTracker: ButtonTracker,
        clickthroughEvent: MutableSharedFlow<Unit>?,
        sdkEventUrlTracker: SdkEventUrlTracker = createSdkEventUrlTracker(),
    ) {
        // Only the initial touch-down triggers tracking and the clickthrough.
        if (event.action == MotionEvent.ACTION_DOWN) {
            // getLocationOnScreen writes the view's top-left corner into this pair, and event.x/y
            // are relative to the view. Adding them gives screen coordinates: a view at (0, 200)
            // touched at (50, 30) yields a click at (50, 230).
            val location = IntArray(2)
            getLocationOnScreen(location)
            // The arguments are positional, and height is passed before width.
            val coordinates = ClickCoordinates(
                location.first(),
                location.last(),
                height,
                width,
                (event.x + location.first()).toInt(),
                (event.y + location.last()).toInt(),
            )
            // The two URLs are handled independently and a null one is skipped. Tracking is
            // started before the clickthrough is performed.
            experimentClickTrackingUrl?.let { sdkEventUrlTracker.track(it, System.currentTimeMillis()) }
            experimentClickthroughUrl?.let {
                clickthroughService.performClickthrough(it, coordinates, buttonTracker, clickthroughEvent)
            }
        }
    }
}
