/*
 * Sends VAST tracking URLs as fire-and-forget GET requests on a background coroutine. Both public
 * entry points lead into one private track method. The plain variant passes no click data, so each
 * URL goes out unchanged. The click variant has the event builder add a user-interaction parameter
 * to each URL. Each batch waits for a connection, then sends its URLs one after another, and a
 * failure on one URL does not stop the rest.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ConnectionStatusService
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Click
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * VAST tracker.
 *
 * Contains methods to track events by calling URLs without checking response.
 */
@Suppress("TooGenericExceptionCaught")
internal class VastTrackerImpl(
    private val httpClient: HttpClient,
    private val connectionStatusService: ConnectionStatusService,
) : VastTracker {

    /**
     * This scope belongs to the tracker, so launched tracking jobs are not tied to the caller's
     * lifecycle; the IO dispatcher keeps network calls off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Suppress("LongParameterList")
    override fun trackClick(
        urls: List<String>,
        error: VastError?,
        contentPlayHead: Int?,
        assetUri: String?,
        renderedButtons: List<Button>,
        customUserEventBuilderService: CustomUserEventBuilderService,
        lastClickPosition: Position
    ) {
        // Forwards to the shared private track method with the non-null click data.
        track(urls, error, contentPlayHead, assetUri, renderedButtons, customUserEventBuilderService, lastClickPosition)
    }

    override fun track(urls: List<String>, error: VastError?, contentPlayHead: Int?, assetUri: String?) {
        // Passing null for the builder and the position makes the private track send every URL
        // without an interaction parameter.
        track(urls, error, contentPlayHead, assetUri, emptyList(), null, null)
    }

    @Suppress("LongParameterList")
    private fun track(
        urls: List<String>,
        error: VastError?,
        contentPlayHead: Int?,
        assetUri: String?,
        renderedButtons: List<Button>,
        customUserEventBuilderService: CustomUserEventBuilderService?,
        lastClickPosition: Position?
    ) {
        // These values are computed once, before launching, so every URL in the batch shares one
        // cache-busting value, and the timestamp records when tracking was requested rather than
        // when the connection became available.
        val cacheBusting = createCacheBustingString()
        val clickTimestamp = System.currentTimeMillis()

        scope.launch(Dispatchers.IO) {
            // Suspends the whole batch until the connection service reports a connection.
            connectionStatusService.awaitConnection()

            urls.forEach { url ->
                val interaction = if (customUserEventBuilderService == null || lastClickPosition == null) {
                    url
                } else {
                    val userInteraction = Click(
                        position = lastClickPosition,
                        renderedButtons = renderedButtons,
                    )
                    // The builder receives the click time captured before the launch and returns
                    // the URL with the interaction added.
                    customUserEventBuilderService.userAdInteractionExtAsQueryParameter(
                        timestamp = clickTimestamp,
                        userInteraction = userInteraction,
                        url = url
                    )
                }
                try {
                    HttpStatement(
                        builder = HttpRequestBuilder().apply {
                            // Macro values are substituted into the URL after the interaction
                            // parameter is added; a null error contributes no error value.
                            url(substituteMacroses(interaction, error?.value, contentPlayHead, assetUri, cacheBusting))
                            method = HttpMethod.Get
                        },
                        client = httpClient,
                    ).execute()
                } catch (e: Exception) {
                    // Tracking failures are ignored; the next URL is still sent.
                }
            }
        }
    }
}
