/*
 * Builds a Boolean flow for one view: a channel flow runs collectLatestIsAttachedWindow on that
 * view, and conflateDistinctMain is applied to what it emits.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

internal class ViewVisibilityTrackerImpl : ViewVisibilityTracker {
    override fun isVisibleFlow(view: View): Flow<Boolean> {
        return channelFlow {
            collectLatestIsAttachedWindow(view)
        }.conflateDistinctMain()
    }
}
