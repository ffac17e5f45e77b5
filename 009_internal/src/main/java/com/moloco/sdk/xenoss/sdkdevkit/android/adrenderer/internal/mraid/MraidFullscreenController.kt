/*
 * Contract for the fullscreen side: its WebView, a requested-orientation flow and a forced close.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.webkit.WebView
import kotlinx.coroutines.flow.StateFlow

internal interface MraidFullscreenController {
    val webView: WebView
    val expectedOrientation: StateFlow<MraidJsCommand.SetOrientationProperties?>

    fun requestForceClose()
}
