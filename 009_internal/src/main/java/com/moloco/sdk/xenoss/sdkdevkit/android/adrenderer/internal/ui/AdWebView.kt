/*
 * Compose helpers for fullscreen web ads. One moves an existing WebView into the composition, and
 * the other hides the system bars while it is composed.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows [webView] (taken from wherever it was attached before).
 */
@Composable
internal fun AdWebView(webView: WebView, modifier: Modifier = Modifier) {
    // A View can have only one parent, so the factory detaches the web view from any earlier
    // parent and reuses that same instance.
    AndroidView(
        factory = {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView
        },
        modifier = modifier,
    )
}

/**
 * Hides the system bars of [activity] while in composition.
 */
@Composable
internal fun HideSystemUI(activity: Activity) {
    DisposableEffect(activity) {
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe reveals the bars briefly.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Leaving composition, or switching to another activity key, shows the bars again.
        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
