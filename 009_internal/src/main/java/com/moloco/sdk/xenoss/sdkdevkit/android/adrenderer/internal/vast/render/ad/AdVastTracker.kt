/*
 * Fires VAST impression, close and error URL lists through a VastTracker, dropping the impression
 * and close lists after their first use.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError

internal class AdVastTracker(
    private var impressions: List<String>?,
    private var close: List<String>?,
    private val errors: List<String>?,
    private val vastTracker: VastTracker = VastTracker(),
) {
    // Impression and close URLs fire only once; error URLs may fire repeatedly.
    fun trackImpression(): Boolean {
        return impressions?.let {
            vastTracker.track(it)
            // Once nulled, later calls skip tracking and return false, as they do when the list
            // was null from the start.
            impressions = null
            true
        } ?: false
    }

    fun trackClose() {
        close?.let {
            vastTracker.track(it)
            close = null
        }
    }

    fun trackError(error: VastError? = null) {
        errors?.let {
            // The optional error goes along on each call, and a null error list makes the call do
            // nothing.
            vastTracker.track(it, error)
        }
    }
}
