/*
 * Wraps an icon's click and view URL lists and sends each list through VastTracker at most once,
 * passing the play head and asset URI given by the caller. After a send, the list is set to null,
 * so later calls do nothing. A list that is null from the start is never sent.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker

internal class IconVastTracker(
    private var click: List<String>?,
    private var view: List<String>?,
    private val vastTracker: VastTracker = VastTracker()
) {
    // Click trackers fire only once.
    fun trackClick(contentPlayHead: Int? = null, assetUri: String? = null) {
        click?.let {
            vastTracker.track(it, null, contentPlayHead, assetUri)
            click = null
        }
    }

    // View trackers fire only once.
    fun trackView(contentPlayHead: Int? = null, assetUri: String? = null) {
        view?.let {
            vastTracker.track(it, null, contentPlayHead, assetUri)
            view = null
        }
    }
}
