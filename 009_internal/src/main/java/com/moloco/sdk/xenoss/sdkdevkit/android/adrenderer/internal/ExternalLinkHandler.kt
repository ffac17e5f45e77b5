package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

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
