/*
 * Drives the app lifecycle through the session's activity controller and watches standIn for
 * foreground and background event requests. standIn is told to fail the first background request
 * before the app is paused, so the test can see that request sent again.
 */
package com.moloco.sdk.internal.services.analytics

import com.moloco.sdk.UserIntent.UserAdInteractionExt.EventType
import com.moloco.sdk.example.HostSession
import com.moloco.sdk.example.runMainLooperFor
import com.moloco.sdk.example.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest {

    @Test
    fun backgroundThenForegroundIsSentAndAFailedRequestIsSentAgain() {
        HostSession.initialized().use { session ->
            val standIn = session.standIn
            val controller = session.controller
            // Set before pausing, because the background event goes out as the app stops.
            standIn.failNext("/events/background")

            controller.pause().stop()
            // 1.5 seconds in the background before returning.
            runMainLooperFor(1_500)
            controller.start().resume()

            fun sent(path: String) = standIn.requests.filter { it.path == path }
            assertTrue(runMainLooperUntil { sent("/events/foreground").isNotEmpty() })
            val foreground = sent("/events/foreground").single().interaction!!
            assertEquals(EventType.APP_FOREGROUND, foreground.eventType)
            // Lifecycle events carry a user id.
            assertTrue(foreground.userId.isNotEmpty())

            // The background request failed once: it is kept and sent again later.
            assertTrue(runMainLooperUntil(30_000) { sent("/events/background").size == 2 })
            val background = sent("/events/background").last().interaction!!
            assertEquals(EventType.APP_BACKGROUND, background.eventType)
            // The foreground event carries the timestamp of the background event before it,
            // linking the two.
            assertEquals(background.timestamp, foreground.backgroundTimestamp)
        }
    }
}
