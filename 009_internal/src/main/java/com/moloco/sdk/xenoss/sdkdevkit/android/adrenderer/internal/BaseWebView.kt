/*
 * Gives HTML ads a common web view type and loads their markup with a fixed base URL, after
 * optionally injecting a style that removes margins and scrolling.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * The web view every HTML ad renders in.
 */
@SuppressLint("ViewConstructor")
open class BaseWebView(context: Context) : WebView(context)

/**
 * The base URL that HTML ad markup is loaded with.
 */
internal const val DEFAULT_BASE_URL = "https://localhost/"

fun BaseWebView.loadDataWithDefaultBaseUrl(html: String) {
    loadDataWithBaseURL(DEFAULT_BASE_URL, html, "text/html", "UTF-8", null)
}

private const val CSS_RENDERING_FIX =
    "<style>html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;}</style>"

/**
 * Makes the markup fill the web view without margins or scroll bars.
 */
fun applyCSSRenderingFix(html: String): String {
    val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
    return if (head != null) {
        // Inserts the style just after the first head tag, e.g. "<head lang=x><title>" becomes
        // "<head lang=x>" + style + "<title>"; without a head tag, the style goes in front of the
        // whole markup.
        html.substring(0, head.range.last + 1) + CSS_RENDERING_FIX + html.substring(head.range.last + 1)
    } else {
        CSS_RENDERING_FIX + html
    }
}
