/*
 * Adds an event stream, a playing state, replay and the current playback position to the linear
 * view model, and makes the controller destroyable.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface LinearController : LinearViewModel, Destroyable {
    val event: Flow<LinearControllerEvent>
    val isPlaying: StateFlow<Boolean>
    fun replay()
    val positionMillis: Int
}
