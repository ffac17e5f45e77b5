/*
 * Reports a button's on-screen position and size as an AdCloseIconType, in two ways. The
 * Composable keeps the last layout in remembered state and passes its content a modifier built by
 * reportButtonLayout. The View extension listens for layout and scroll changes while the view is
 * attached. Both paths start from initialButtonLayout(buttonType). The View path forwards only
 * layouts that pass ButtonLayoutValidator and that differ from the previous report.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.modifiers.reportButtonLayout
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ButtonLayoutValidator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.initialButtonLayout
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.tracking.buttons.AdCloseIconType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.tracking.buttons.AdCloseIconType.ButtonType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.tracking.buttons.ButtonSize
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.tracking.buttons.TouchOffset

@Composable
internal fun TrackableButton(
    modifier: Modifier = Modifier,
    buttonType: ButtonType,
    onButtonRendered: (AdCloseIconType) -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Remembered so it survives recomposition. The callback below updates it before forwarding, so
    // the modifier always receives the latest reported layout.
    var buttonLayout by remember {
        mutableStateOf(initialButtonLayout(buttonType))
    }

    content(
        modifier.reportButtonLayout(
            buttonLayout,
            { adCloseIconType ->
                buttonLayout = adCloseIconType
                onButtonRendered(adCloseIconType)
            },
        ),
    )
}

/**
 * Reports the view's on-screen position and size in dp whenever they change while it is attached.
 */
internal fun View.trackAsButton(
    buttonType: ButtonType,
    onButtonRendered: (AdCloseIconType) -> Unit,
) {
    // Reused by every report call instead of allocating a new array each time.
    val location = IntArray(2)
    // Seeded with the initial layout, so a measurement equal to it is never reported.
    var lastReported = initialButtonLayout(buttonType)

    fun report() {
        // Pixels are divided by density to get dp; for example, x = 300 px at density 2.0 becomes
        // 150 dp.
        val density = resources.displayMetrics.density
        getLocationOnScreen(location)

        val newButton = AdCloseIconType(
            type = buttonType,
            offset = TouchOffset(
                x = location[0].toFloat() / density,
                y = location[1].toFloat() / density,
            ),
            size = ButtonSize(
                width = width.toFloat() / density,
                height = height.toFloat() / density,
            ),
        )

        // An invalid layout is dropped without updating lastReported. An identical one is
        // suppressed by the check below.
        if (!ButtonLayoutValidator.isValid(newButton)) return
        if (newButton != lastReported) {
            lastReported = newButton
            onButtonRendered(newButton)
        }
    }

    val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> report() }
    // Catches moves caused by an ancestor scrolling, where the view's own bounds do not change.
    val scrollListener = ViewTreeObserver.OnScrollChangedListener { report() }

    val attachListener = object : View.OnAttachStateChangeListener {
        // Holds the observer the listener was added to, because removal must use that same
        // observer. Removal is done only if it is still alive.
        private var observer: ViewTreeObserver? = null

        override fun onViewAttachedToWindow(v: View) {
            v.addOnLayoutChangeListener(layoutListener)
            val currentObserver = v.viewTreeObserver
            observer = currentObserver
            currentObserver.addOnScrollChangedListener(scrollListener)
            // Reports right away so the current position is sent without waiting for the next
            // layout or scroll.
            report()
        }

        override fun onViewDetachedFromWindow(v: View) {
            v.removeOnLayoutChangeListener(layoutListener)
            observer?.takeIf { it.isAlive }?.removeOnScrollChangedListener(scrollListener)
            observer = null
        }
    }

    addOnAttachStateChangeListener(attachListener)

    // If the view is already attached, the attach callback will not fire for this attachment, so
    // it is called directly. The attach listener stays registered, so later detach and reattach
    // cycles repeat this setup.
    if (isAttachedToWindow) {
        attachListener.onViewAttachedToWindow(this)
    }
}
