/*
 * Extends the ad view model with teardown, a stream of controller events and a call to start
 * showing.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import kotlinx.coroutines.flow.Flow

internal interface AdController : AdViewModel, Destroyable {
    val event: Flow<AdControllerEvent>

    fun show()
}
