package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity

/**
 * Open a URL in a browser using the best available method.
 */
internal fun interface ExternalLinkHandler {

    /**
     * Open a URL in a browser using the best available method.
     * @param uri to open.
     * @return true on success.
     */
    operator fun invoke(uri: String): Boolean
}

/**
 * Creates an [ExternalLinkHandlerImpl] for the given activity.
 */
internal fun ExternalLinkHandler(
    activity: Activity
): ExternalLinkHandler {
    // Each call builds a new handler bound to the given activity.
    return ExternalLinkHandlerImpl(activity)
}
