/*
 * Builds a WebView set up for ad creatives and renders a VastResource in it by turning each
 * resource kind into HTML markup. VastWebView creates the view, and loadVastResource is then
 * called on it with the target size; it applies the CSS fix to the markup and loads it with the
 * default base URL.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.BaseWebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyCSSRenderingFix
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.loadDataWithDefaultBaseUrl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource

/**
 * The lint warning is suppressed because JavaScript is turned on below for creatives.
 */
@SuppressLint("SetJavaScriptEnabled")
fun VastWebView(context: Context): BaseWebView {
    val vastWebViewComposable = BaseWebView(context).apply {
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        with(settings) {
            setSupportZoom(false)
            javaScriptEnabled = true
            domStorageEnabled = true
            // Loaded markup gets no access to file or content URIs.
            allowFileAccess = false
            allowContentAccess = false
        }

        // Transparent, so whatever lies behind the view shows where the creative does not paint.
        setBackgroundColor(Color.TRANSPARENT)
    }
    return vastWebViewComposable
}

// Render the given [VastResource] to the WebView
internal fun BaseWebView.loadVastResource(vastResource: VastResource, widthPx: Int, heightPx: Int) {
    val data = when (vastResource) {
        is VastResource.Static -> {
            when (vastResource.resource.creativeType) {
                // Zero margins and 100% sizing keep the image inside the view; widthPx and
                // heightPx are used only by the iframe case.
                CreativeType.Image -> """
                        <html><head></head><body style="margin:0;padding:0"><img src="${vastResource.resource.resource}" width="100%" style="max-width:100%;max-height:100%;" /></body></html>
                """.trimIndent()
                CreativeType.JS -> {
                    """<script src="${vastResource.resource.resource}"></script>""".trimIndent()
                }
            }
        }

        is VastResource.Html -> {
            // HTML resources are loaded as given, with no wrapper.
            vastResource.resource.resource
        }

        is VastResource.IFrame -> {
            """<iframe frameborder="0" scrolling="no" marginheight="0" marginwidth="0" style="border: 0px; margin: 0px;" width="$widthPx" height="$heightPx" src="${vastResource.resource.resource}"></iframe>""".trimIndent()
        }
    }

    data.let {
        try {
            // Errors from the fix or the load are logged and swallowed, so the caller gets no
            // signal of failure.
            loadDataWithDefaultBaseUrl(applyCSSRenderingFix(it))
        } catch (e: Exception) {
            Log.e("BaseWebView", e.toString())
        }
    }
}
