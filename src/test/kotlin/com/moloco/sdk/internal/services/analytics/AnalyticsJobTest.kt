package com.moloco.sdk.internal.services.analytics

import androidx.core.os.bundleOf
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapter
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.UserIntent.UserAdInteractionExt.EventType
import com.moloco.sdk.example.ExampleApp
import com.moloco.sdk.example.HostActivity
import com.moloco.sdk.example.HostParameters
import com.moloco.sdk.example.runMainLooperFor
import com.moloco.sdk.example.runMainLooperUntil
import com.moloco.sdk.example.startAppProcess
import com.moloco.sdk.stubs.AdServerStandIn
import com.moloco.sdk.xenoss.sdkdevkit.android.core.SERVER_OVERRIDE_PROPERTY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest {

    @Test
    fun backgroundThenForegroundIsSentAndAFailedRequestIsSentAgain() {
        AdServerStandIn(listOf(ExampleApp.app)).use { standIn ->
            System.setProperty(SERVER_OVERRIDE_PROPERTY, standIn.url)
            startAppProcess()
            val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
            var status: InitializationStatus? = null
            MolocoMediationAdapter(AppLovinSdk.getInstance(controller.get()))
                .initialize(HostParameters(bundleOf("app_id" to ExampleApp.APP_KEY)), controller.get()) { s, _ -> status = s }
            assertTrue(runMainLooperUntil { status == InitializationStatus.INITIALIZED_SUCCESS })
            standIn.failNext("/events/background")

            controller.pause().stop()
            runMainLooperFor(1_500)
            controller.start().resume()

            fun sent(path: String) = standIn.requests.filter { it.path == path }
            assertTrue(runMainLooperUntil { sent("/events/foreground").isNotEmpty() && sent("/sdk/init").isNotEmpty() })
            assertEquals("true", sent("/sdk/init").single().query["status"])
            val foreground = sent("/events/foreground").single().interaction!!
            assertEquals(EventType.APP_FOREGROUND, foreground.eventType)
            assertTrue(foreground.userId.isNotEmpty())

            // The background request failed once: it is kept and sent again later.
            assertTrue(runMainLooperUntil(30_000) { sent("/events/background").size == 2 })
            val background = sent("/events/background").last().interaction!!
            assertEquals(EventType.APP_BACKGROUND, background.eventType)
            assertEquals(background.timestamp, foreground.backgroundTimestamp)
        }
    }
}
