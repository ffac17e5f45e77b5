/*
 * Turns lifecycle analytics calls into requests sent through the persistent transport. Each record
 * call picks the configured URL for its event and passes it to send. send checks the reporting
 * switch and the URL, then, on a background coroutine, adds the interaction data as a query
 * parameter and hands the URL over. Calls return at once, and the work happens later, off the
 * caller's thread.
 */
package com.moloco.sdk.internal.services.analytics

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "AnalyticsServiceImpl"

/**
 * Sends app background and foreground events, with their interaction data, to the URLs that the
 * init response configured, while event reporting is enabled.
 */
internal class AnalyticsServiceImpl(
    private val persistentHttpRequest: PersistentHttpRequest,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val customUserEventConfigService: CustomUserEventConfigService,
) : AnalyticsService {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and the sends after it;
     * Default keeps URL building off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun recordApplicationForeground(eventTimestamp: Long, bgEventTimestamp: Long) {
        // The foreground event carries the background time it is paired with.
        send(customUserEventConfigService.applicationForegroundUrl(), eventTimestamp, UserInteraction.AppForeground(bgEventTimestamp))
    }

    override fun recordApplicationBackground(eventTimestamp: Long) {
        send(customUserEventConfigService.applicationBackgroundUrl(), eventTimestamp, UserInteraction.AppBackground)
    }

    private fun send(url: String, timestamp: Long, userInteraction: UserInteraction) {
        // The check happens at call time, so a config change only affects later events; a blank
        // URL sends nothing.
        if (!customUserEventConfigService.isCustomUserEventReportingEnabled() || url.isBlank()) return
        scope.launch {
            // Uses the event's own time, not the send time, because sending is delayed.
            val preparedUrl = customUserEventBuilderService.userAdInteractionExtAsQueryParameter(timestamp, userInteraction, url)
            MolocoLogger.debug(TAG, "Recording $userInteraction: $preparedUrl")
            persistentHttpRequest.send(preparedUrl)
        }
    }
}
