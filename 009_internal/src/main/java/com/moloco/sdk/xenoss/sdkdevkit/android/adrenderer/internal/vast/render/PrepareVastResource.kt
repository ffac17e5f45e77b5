/*
 * Turns a VastResource into something a view can show, on the main thread. A static image needs
 * only its URL and size, so its handler has nothing to free. Every other kind gets a new web view
 * whose client reports clicks and unrecoverable errors. These reports are collected in a MainScope
 * owned by the handler. The caller must call destroy on the handler, which stops the collectors
 * and destroys the web view.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.WebViewClientImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

/**
 * Makes a VAST resource ready to show: a static image is shown from its URL; HTML, iframe and
 * script resources are loaded in a web view whose link clicks open through [externalLinkHandler]
 * and call [onClick]; a web view error calls [onError].
 */
internal suspend fun prepareVastResource(
    resource: VastResource,
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    externalLinkHandler: ExternalLinkHandler,
    widthPx: Int,
    heightPx: Int,
    onClick: () -> Unit,
    onError: () -> Unit,
): PreparedVastResourceHandler = withContext(Dispatchers.Main) {
    // Only a static image avoids the web view. A static script resource is loaded in the web view,
    // like HTML and iframe.
    if (resource is VastResource.Static && resource.resource.creativeType == CreativeType.Image) {
        val image = PreparedVastResource.Image(resource.resource.resource, widthPx, heightPx)
        object : PreparedVastResourceHandler {
            override val resource = image
            // Nothing was allocated, so there is nothing to free.
            override fun destroy() {}
        }
    } else {
        // This scope lives as long as the returned handler and is cancelled only in destroy.
        val scope = MainScope()
        val webView = VastWebView(context)
        val client = WebViewClientImpl(scope, customUserEventBuilderService, externalLinkHandler)
        // The client is set before loading, so clicks and errors that happen during the load are
        // also reported.
        webView.webViewClient = client
        client.clickthroughEvent.onEach { onClick() }.launchIn(scope)
        // Only a true value calls onError. A false value is ignored.
        client.hasUnrecoverableError.filter { it }.onEach { onError() }.launchIn(scope)
        webView.loadVastResource(resource, widthPx, heightPx)
        val html = PreparedVastResource.Html(webView, widthPx, heightPx)
        object : PreparedVastResourceHandler {
            override val resource = html
            // The collectors are cancelled first, so no callback runs against a destroyed web
            // view.
            override fun destroy() {
                scope.cancel()
                webView.destroy()
            }
        }
    }
}
