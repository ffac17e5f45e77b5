/*
 * Hosts an MRAID creative in a web view and carries messages both ways. loadMraidHtml inlines the
 * raw mraid.js resource into the page and suspends until the page loads or fails. The page's
 * script calls the JavaScript interface, whose parsed commands reach collectors through
 * mraidJsCommands. The send methods call functions on window.mraidbridge to push container state
 * into the page. Load and error state come from the shared WebViewClientImpl.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.webkit.JavascriptInterface
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.BaseWebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyCSSRenderingFix
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.loadDataWithDefaultBaseUrl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.WebViewClientImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The name under which mraid.js finds the bridge's JavaScript interface.
 */
internal const val MRAID_BRIDGE_JS_INTERFACE = "MolocoMraidBridge"

/**
 * The MRAID container of a web view: it loads the ad's HTML with mraid.js (res/raw/mraid.js)
 * injected, receives mraid.js's commands through the MolocoMraidBridge JavaScript interface, and
 * pushes the container's state into the page (window.mraidbridge). Links the page follows go
 * through [webViewClient].
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class MraidBridgeImpl(
    private val context: Context,
    private val scope: CoroutineScope,
    val webViewClient: WebViewClientImpl,
) : MraidBridge {
    /**
     * JavaScript and DOM storage are on for mraid.js and the creative, while file and content
     * access are off. The interface is registered here, before any page loads.
     */
    override val webView: BaseWebView = BaseWebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        webViewClient = this@MraidBridgeImpl.webViewClient
        addJavascriptInterface(JsInterface(), MRAID_BRIDGE_JS_INTERFACE)
    }

    override val hasUnrecoverableError: StateFlow<Boolean> = webViewClient.hasUnrecoverableError
    override val isMraidHtmlPageLoaded: StateFlow<Boolean> = webViewClient.isLoaded

    /**
     * Up to 16 commands are buffered beyond what collectors have taken before emit suspends.
     */
    private val _mraidJsCommands = MutableSharedFlow<MraidJsCommand>(extraBufferCapacity = 16)
    override val mraidJsCommands: SharedFlow<MraidJsCommand> = _mraidJsCommands

    private inner class JsInterface {
        /**
         * mraid.js's calls: a command name and its parameters as JSON.
         */
        @JavascriptInterface
        fun command(name: String, params: String) {
            // The web view calls this on a background thread. Emitting from a coroutine in scope
            // keeps the call from waiting on collectors.
            val command = parseMraidJsCommand(name, params)
            scope.launch { _mraidJsCommands.emit(command) }
        }
    }

    override suspend fun loadMraidHtml(mraidHtml: String): Boolean {
        val mraidJs = context.resources.openRawResource(R.raw.mraid).bufferedReader().use { it.readText() }
        webView.loadDataWithDefaultBaseUrl(applyCSSRenderingFix(injectMraidJs(mraidHtml, mraidJs)))
        // Whichever turns true first decides the result: a loaded page returns true, and an
        // unrecoverable error returns false.
        return merge(isMraidHtmlPageLoaded.filter { it }.map { true }, hasUnrecoverableError.filter { it }.map { false }).first()
    }

    private fun js(script: String) {
        // The guard makes each call a no-op while window.mraidbridge is undefined, instead of a
        // script error. No result is read back.
        webView.evaluateJavascript("window.mraidbridge && window.mraidbridge.$script;", null)
    }

    override fun sendMraidReady() = js("notifyReady()")

    override fun sendMraidSupports(sms: Boolean, tel: Boolean, calendar: Boolean, storePicture: Boolean, inlineVideo: Boolean) =
        js("setSupports({sms:$sms,tel:$tel,calendar:$calendar,storePicture:$storePicture,inlineVideo:$inlineVideo})")

    override fun sendMraidScreenMetrics(screenMetrics: MraidScreenMetrics) = with(screenMetrics) {
        // Example: screenSize Rect(0,0,360,640) becomes {width:360,height:640}, and
        // currentPosition Rect(10,20,110,70) becomes {x:10,y:20,width:100,height:50}.
        js("setScreenMetrics(${size(screenSize)},${size(maxSize)},${position(currentPosition)},${position(defaultPosition)})")
    }

    private fun size(rect: Rect) = "{width:${rect.width()},height:${rect.height()}}"
    private fun position(rect: Rect) = "{x:${rect.left},y:${rect.top},width:${rect.width()},height:${rect.height()}}"

    override fun sendMraidViewState(state: MraidViewState) = js("setState('${state.value}')")

    override fun sendMraidPlacementType(placementType: MraidPlacementType) = js("setPlacementType('${placementType.value}')")

    override fun sendMraidIsViewable(isViewable: Boolean) = js("setIsViewable($isViewable)")

    override fun sendMraidError(command: MraidJsCommand, msg: String) =
        js("notifyError(${JSONObject.quote(msg)},${JSONObject.quote(command.name)})")

    override fun destroy() {
        webView.removeJavascriptInterface(MRAID_BRIDGE_JS_INTERFACE)
        webView.destroy()
    }
}

/**
 * The page's HTML with mraid.js inlined: in place of its mraid.js script tag, or at the start of
 * its head (or of the page).
 */
internal fun injectMraidJs(html: String, mraidJs: String): String {
    // Example: a page with <script src="mraid.js"></script> has that first tag replaced. A page
    // without one but with <head lang="en"> gets the script right after that tag's '>'. Any other
    // page gets it prepended.
    val script = "<script>$mraidJs</script>"
    // Case-insensitive, and matches a script tag whose src contains mraid.js and whose body is
    // only whitespace.
    val tag = Regex("<script[^>]*src=[\"']?[^\"'>]*mraid\\.js[\"']?[^>]*>\\s*</script>", RegexOption.IGNORE_CASE)
    // escapeReplacement keeps any $ or \ in the script literal rather than reading them as group
    // references.
    if (tag.containsMatchIn(html)) return tag.replaceFirst(html, Regex.escapeReplacement(script))
    val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
    return if (head != null) html.substring(0, head.range.last + 1) + script + html.substring(head.range.last + 1) else script + html
}

internal fun parseMraidJsCommand(name: String, params: String): MraidJsCommand {
    // Unparsable parameters become an empty object, so every field falls back to its opt default.
    // Expand drops an empty URL or the string "null", which optString gives for a JSON null.
    // Orientation defaults to allowOrientationChange true and forceOrientation "none", and
    // unrecognised names become Unknown.
    val json = runCatching { JSONObject(params) }.getOrDefault(JSONObject())
    return when (name) {
        "close" -> MraidJsCommand.Close
        "open" -> MraidJsCommand.Open(json.optString("url"))
        "expand" -> MraidJsCommand.Expand(json.optString("url").takeIf { it.isNotEmpty() && it != "null" })
        "resize" -> MraidJsCommand.Resize
        "playVideo" -> MraidJsCommand.PlayVideo(json.optString("url"))
        "useCustomClose" -> MraidJsCommand.UseCustomClose(json.optBoolean("useCustomClose"))
        "setOrientationProperties" -> MraidJsCommand.SetOrientationProperties(
            json.optBoolean("allowOrientationChange", true),
            json.optString("forceOrientation", "none"),
        )
        else -> MraidJsCommand.Unknown(name)
    }
}
