/*
 * Declares the contract between a linear video view and the object that holds its state. The view
 * reads the video source, start position, mute flag and skip delay, and reports user actions and
 * playback events back through the callbacks. It also takes on click-through, privacy-icon and
 * button-recording behaviour from the three interfaces it extends.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ButtonRecorder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdPartClickThrough
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon
import kotlinx.coroutines.flow.StateFlow

interface LinearViewModel : AdPartClickThrough, VastPrivacyIcon, ButtonRecorder {
    val videoUri: String
    val startFromMillis: StateFlow<ValueWrapper<Long>>
    val mute: StateFlow<Boolean>
    /**
     * Mute is exposed as a read-only StateFlow, so the view asks for a change here instead of
     * writing the flow itself.
     */
    fun onMuteChange(mute: Boolean)
    /**
     * The value can be null, so any consumer must handle that case.
     */
    val canSkipAfterSeconds: StateFlow<Int?>
    fun onSkip()
    fun onIsPlaying(isPlaying: Boolean)

    fun onProgress(progress: PlaybackProgress)
    fun onError(message: String?)
    fun onDisplayStarted()
}
