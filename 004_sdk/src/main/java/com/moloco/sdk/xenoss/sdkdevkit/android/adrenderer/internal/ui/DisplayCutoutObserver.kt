/*
 * Keeps a view's margins offset by the display cutout. observeDisplayCutout feeds cutout insets to
 * a callback from the window-insets listener, on attach, and once immediately if already attached.
 * observeDisplayCutoutAsMargin's callback sets each margin to a base plus the matching cutout
 * side.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Passes the display cutout insets to [apply] whenever window insets are applied,
 * when the view gets attached, and right away if it is already attached.
 */
internal fun View.observeDisplayCutout(apply: (Insets) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        apply(cutoutInsets)
        // The incoming insets are returned unchanged.
        insets
    }
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            ViewCompat.getRootWindowInsets(v)
                ?.getInsets(WindowInsetsCompat.Type.displayCutout())
                ?.let(apply)
        }

        override fun onViewDetachedFromWindow(v: View) = Unit
    })
    // A view that is already attached gets no further onViewAttachedToWindow call, so its insets
    // are read here.
    if (isAttachedToWindow) {
        ViewCompat.getRootWindowInsets(this)
            ?.getInsets(WindowInsetsCompat.Type.displayCutout())
            ?.let(apply)
    }
}

internal fun View.observeDisplayCutoutAsMargin(baseMarginPx: Int) {
    observeDisplayCutout { cutoutInsets ->
        applyCutoutAsMargin(baseMarginPx, cutoutInsets)
    }
}

private fun View.applyCutoutAsMargin(baseMarginPx: Int, cutoutInsets: Insets) {
    // Views without margin layout params are left untouched.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return

    // For example, a base of 16 and a left cutout of 80 give a left margin of 96.
    val newStart = baseMarginPx + cutoutInsets.left
    val newTop = baseMarginPx + cutoutInsets.top
    val newEnd = baseMarginPx + cutoutInsets.right
    val newBottom = baseMarginPx + cutoutInsets.bottom

    // Skip if the values haven't changed
    if (params.leftMargin == newStart &&
        params.topMargin == newTop &&
        params.rightMargin == newEnd &&
        params.bottomMargin == newBottom
    ) {
        // Returning here avoids reassigning layoutParams, which would trigger another layout
        // request.
        return
    }

    params.setMargins(newStart, newTop, newEnd, newBottom)
    layoutParams = params
}
