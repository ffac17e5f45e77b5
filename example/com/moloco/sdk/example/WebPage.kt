/*
 * Acts out an ad page inside a Robolectric WebView. It reads the HTML last loaded into the view to
 * find the page's link. It tells MRAID from plain HTML by whether the bridge object was added as a
 * JavaScript interface. It drives the SDK either through the view's WebViewClient or by calling
 * the bridge's command method reflectively. click chooses between the two paths, and find locates
 * the first WebView in a view tree, so a test can wrap whatever the SDK put on screen.
 */
package com.moloco.sdk.example

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Plays an ad page's part, which Robolectric's WebView does not run: the user touching it, the page
 * following a link, and what mraid.js calls into the SDK's bridge.
 */
class WebPage(val webView: WebView, private val print: (String) -> Unit = ::println) {

    /** The user touches the page, which then follows [url]. */
    fun followLink(url: String) {
        val time = SystemClock.uptimeMillis()
        // The centre of the view; before layout both coordinates are 0.
        val x = webView.width / 2f
        val y = webView.height / 2f
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Both events share one down time and sit 50 ms apart, a short tap, so the view has
        // received a touch before the link is followed.
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        print("page: follows $url")
        // The client's shouldOverrideUrlLoading is called directly because Robolectric's WebView
        // does not navigate; the String overload is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    /**
     * The link that the page the ad loaded names: for an MRAID ad, the URL its script passes to
     * mraid.open, otherwise its first href; null when it names none.
     */
    val link: String?
        get() {
            // Only content from the last loadDataWithBaseURL is searched; with none, the link is
            // null.
            val html = shadowOf(webView).lastLoadDataWithBaseURL?.data ?: return null
            val pattern = if (isMraid) """mraid\.open\(\s*(['"])(.*?)\1""" else """href\s*=\s*(['"])(.*?)\1"""
            return Regex(pattern, RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(2)
        }

    /** The user taps the page, which opens its own [link]; false when the page names none. */
    fun click(): Boolean {
        // The also block prints first, and then false is returned.
        val url = link ?: return false.also { print("page: names no link, so a tap opens nothing") }
        // An MRAID page goes through the bridge's open command with a body like {"url":"..."}; a
        // plain page goes through followLink.
        if (isMraid) mraid("open", JSONObject().put("url", url).toString()) else followLink(url)
        return true
    }

    /** Whether the SDK's MRAID bridge is in the page (the page is an MRAID ad). */
    val isMraid: Boolean get() = shadowOf(webView).getJavascriptInterface("MolocoMraidBridge") != null

    /** Whether the container told mraid.js that it is ready. */
    val isMraidReady: Boolean get() = shadowOf(webView).lastEvaluatedJavascript?.contains("notifyReady") == true

    /** mraid.js calls [command] with its JSON [params], as the ad's script asks. */
    fun mraid(command: String, params: String = "{}") {
        print("page: mraid.$command($params)")
        // Callers need an MRAID page, because only there is the bridge present.
        val bridge = shadowOf(webView).getJavascriptInterface("MolocoMraidBridge")
        // Reflection reaches the bridge's command method without a compile-time type, and
        // isAccessible permits the call even when it is not public.
        bridge.javaClass.getMethod("command", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, command, params)
    }

    companion object {
        /**
         * Wraps the first WebView found, or gives null when the tree holds none.
         */
        fun find(view: View?): WebPage? = findWebView(view)?.let(::WebPage)

        /**
         * Depth-first over children in index order, so a WebView nested under an early child wins
         * over a later sibling.
         */
        private fun findWebView(view: View?): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
            else -> null
        }
    }
}
