/*
 * Shared stateless listener that calls trySetViewTreeLifecycleOwnerAndSavedStateRegistryController
 * on each view as it attaches to a window; detaching does nothing.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View

internal object ViewOnAttachStateChangeListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        v.trySetViewTreeLifecycleOwnerAndSavedStateRegistryController()
    }

    override fun onViewDetachedFromWindow(v: View) {
    }
}
