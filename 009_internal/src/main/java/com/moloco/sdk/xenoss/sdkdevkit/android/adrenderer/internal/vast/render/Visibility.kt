package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

/**
 * Describes visibility
 */
interface Visibility {
    /** Shows the view in case it is hidden */
    fun show()
    /** Hides the view in case it is shown*/
    fun hide()
}
