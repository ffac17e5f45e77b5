/*
 * Contract for the native side of an MRAID page hosted in a WebView. Commands from the page arrive
 * on mraidJsCommands, and the send methods push readiness, supported features, metrics, view
 * state, placement, viewability and errors back to the page.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.webkit.WebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal interface MraidBridge : Destroyable {
    val webView: WebView

    val hasUnrecoverableError: StateFlow<Boolean>
    val isMraidHtmlPageLoaded: StateFlow<Boolean>

    val mraidJsCommands: SharedFlow<MraidJsCommand>

    suspend fun loadMraidHtml(mraidHtml: String): Boolean

    fun sendMraidReady()

    fun sendMraidSupports(
        sms: Boolean,
        tel: Boolean,
        calendar: Boolean,
        storePicture: Boolean,
        inlineVideo: Boolean,
    )

    fun sendMraidScreenMetrics(screenMetrics: MraidScreenMetrics)

    fun sendMraidViewState(state: MraidViewState)

    fun sendMraidPlacementType(placementType: MraidPlacementType)

    fun sendMraidIsViewable(isViewable: Boolean)

    /**
     * Reports a failure for the given command back to the page, along with a message.
     */
    fun sendMraidError(command: MraidJsCommand, msg: String)
}
