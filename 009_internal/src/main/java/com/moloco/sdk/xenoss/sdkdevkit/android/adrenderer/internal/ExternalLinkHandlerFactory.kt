package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity

/**
 * Creates an [ExternalLinkHandlerImpl] for the given activity.
 */
internal fun ExternalLinkHandler(
    activity: Activity
): ExternalLinkHandler {
    // Each call builds a new handler bound to the given activity.
    return ExternalLinkHandlerImpl(activity)
}
