/*
 * Serves as the WebView client for a static ad, turning URL loads the page attempts into external
 * click-throughs instead of in-WebView navigation. On each such load it adds the last recorded
 * touch and the currently rendered buttons to the URL, passes the URL to the external link handler
 * and tells the WebView not to follow it. Page completion and fatal errors are published as
 * StateFlows, and each successful click-through is emitted on a SharedFlow. The click data is read
 * at navigation time, so touches must be fed in through onLastTouch and button changes through the
 * ButtonRecorder methods beforehand.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.webkit.WebViewClientCompat
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ButtonRecorder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ButtonTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Click
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ClickthroughEvent
 *
 * externalLinkHandler: function that handles opening the corresponding landing page
 */
internal class WebViewClientImpl(
    private val scope: CoroutineScope,
    val customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
    private val buttonTracker: ButtonTracker = ButtonTracker(),
) : WebViewClientCompat(), ButtonRecorder {

    companion object {
        private const val TAG = "WebViewClientImpl"
    }

    /**
     * Starts false and only ever becomes true; nothing here resets it.
     */
    private val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded

    /**
     * Set by either error callback and never cleared.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError

    /**
     * With the default replay of zero, a collector that subscribes after an emission does not see
     * it.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>()
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent

    /**
     * Holds only the most recent touch and is not cleared after a click, so a later navigation
     * without a new touch reuses it.
     */
    private var lastTouch: BannerAdTouch? = null

    /**
     * Expected to be called upon a user-touch event
     */
    fun onLastTouch(bannerAdTouch: BannerAdTouch) {
        this.lastTouch = bannerAdTouch
    }

    override fun onButtonRendered(button: Button) {
        buttonTracker.onButtonRendered(button)
    }

    override fun onButtonUnRendered(buttonType: ButtonType) {
        buttonTracker.onButtonUnRendered(buttonType)
    }

    @Deprecated("Deprecated in Android API 24")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var modifiedUrl = url
        val eventTimestamp = System.currentTimeMillis()
        // A local copy means the null check and the reads below see the same touch even if
        // onLastTouch replaces the field in between.
        val lastTouch = this.lastTouch
        if (lastTouch != null) {
            if (url != null) {
                // The touch point, view position and view size all go through ScreenUtils.toDp and
                // are bundled with a snapshot of the rendered buttons.
                val clickEvent = Click(
                    Position(
                        ScreenUtils.toDp(lastTouch.touchX),
                        ScreenUtils.toDp(lastTouch.touchY),
                    ),
                    Position(
                        ScreenUtils.toDp(lastTouch.viewPositionX),
                        ScreenUtils.toDp(lastTouch.viewPositionY),
                    ),
                    Size(
                        ScreenUtils.toDp(lastTouch.viewSizeWidth),
                        ScreenUtils.toDp(lastTouch.viewSizeHeight),
                    ),
                    buttonTracker.renderedButtons(),
                )
                // This callback must return its decision synchronously, so runBlocking blocks the
                // calling thread until the service returns the URL carrying the interaction as a
                // query parameter. If there is no touch or the url is null, the original url is
                // used unchanged.
                runBlocking {
                    modifiedUrl = customUserEventBuilderService.userAdInteractionExtAsQueryParameter(
                        eventTimestamp,
                        clickEvent,
                        url,
                    )
                }
            }
        }
        Log.d(TAG, "Launching url: $modifiedUrl")
        // A null url is passed as an empty string, and a true result means the handler opened the
        // link.
        val result = externalLinkHandler.invoke(modifiedUrl ?: "")
        if (result) {
            // Externally reached click-through event
            scope.launch {
                // Launched on the scope so that the non-suspending callback never waits on
                // collectors.
                _clickthroughEvent.emit(Unit)
            }
        }

        // This tells the WebView to not follow the url
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A finish callback alone does not mark the page loaded; progress must also be 100. A null
        // view yields null here, which leaves the flag false.
        if (view?.progress == 100) {
            _isLoaded.value = true
        }
    }

    @Deprecated("Deprecated in Android API 23")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Every reported error counts as unrecoverable, whatever the errorCode or failingUrl.
        _hasUnrecoverableError.value = true
        Log.e(TAG, "onReceivedError $description")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        _hasUnrecoverableError.value = true
        Log.e(TAG, "onRenderProcessGone")
        // Returning true reports the renderer crash as handled, so the app process is not killed,
        // but this WebView cannot be used again.
        return true
    }
}
