/*
 * Makes Robolectric's WebView finish loading a page: the load reports progress 0, then, once the
 * main looper runs, progress 100 and an onPageFinished call to the registered client. The single
 * progress field is the only state, and getProgress reads it back, so a test must run the main
 * looper after loadDataWithBaseURL before it can see the finish.
 */
package com.moloco.sdk.example

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * The device's web engine, as far as Robolectric lets the host play it: a page handed to a WebView
 * loads (progress 100, then onPageFinished), though its JavaScript does not run and nothing is
 * drawn. Registered for all runs in robolectric.properties.
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    /**
     * The real WebView behind this shadow, passed as the view argument of onPageFinished.
     */
    @RealObject
    private lateinit var webView: WebView
    private var progress = 0

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // Reset first, so a second load reads as unfinished until its own posted finish runs.
        progress = 0
        // Posting instead of calling directly means the caller's load call returns before the
        // client hears of the finish; nothing happens until the main looper runs.
        Handler(Looper.getMainLooper()).post {
            progress = 100
            webViewClient?.onPageFinished(webView, baseUrl)
        }
    }

    @Implementation
    protected fun getProgress(): Int = progress
}
