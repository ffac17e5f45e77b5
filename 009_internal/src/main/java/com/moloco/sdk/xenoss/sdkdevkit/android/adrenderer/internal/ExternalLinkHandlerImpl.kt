package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity

/**
 * @see ExternalLinkHandler
 */
internal class ExternalLinkHandlerImpl(
    private val activity: Activity
) : ExternalLinkHandler {
    /**
     * This function opens external links using Custom Tabs.
     */
    override fun invoke(uri: String): Boolean {
        // Returns the Custom Tabs result unchanged, so false means the link was not opened.
        return tryStartCustomTabs(activity, uri)
    }
}
