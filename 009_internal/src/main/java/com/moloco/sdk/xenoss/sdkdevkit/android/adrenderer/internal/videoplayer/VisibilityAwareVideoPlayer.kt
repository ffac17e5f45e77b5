package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer

import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// Without a view there is nothing to track, so it is never visible.
private fun ViewVisibilityTracker.isVisibleFlow(view: View?): Flow<Boolean> =
    view?.let {
        // Kotlin picks a matching member over this extension, so this does not recurse if the
        // tracker declares isVisibleFlow(View).
        isVisibleFlow(it)
    } ?: flowOf(false)
