/*
 * Checks native banners for each of three templates by handing each one to a NativeBannerHost. The
 * host loads the template's ad unit, shows it, clicks it, saves a screenshot file and records its
 * callbacks in calls. The second test starts a sample activity directly through Robolectric and
 * checks that it lays out a container and finishes when no banner is made.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.moloco.sdk.example.FullscreenHost
import com.moloco.sdk.example.NativeBannerHost
import com.moloco.sdk.example.HostSession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeBannerJobTest {

    @Test
    fun eachTemplateRendersItsAssetsAndTakesAClick() = HostSession.initialized().use { fixture ->
        fixture.bidWith("native.json")
        listOf("small", "image", "video").forEach { template ->
            val host = NativeBannerHost(fixture.activity, fixture.standIn, FullscreenHost(), File("target/native-$template.png"))
            // run returns null when no banner was made; !! turns that into a failure.
            val banner = host.run("native-$template-unit")!!
            assertTrue(template, host.calls.any { it.startsWith("onAdShowSuccess") })
            assertTrue(template, host.calls.any { it.startsWith("onAdClicked") })
            assertEquals("MolocoNativeBannerView", banner.tag)
            // Destroy and remove before the next template, so only one banner is on screen at a
            // time.
            banner.destroy()
            fixture.activity.container.removeView(banner)
        }
        // One impression per template, three in all.
        assertEquals(3, fixture.requested("/track/native-impression").size)
    }

    @Test
    fun sampleActivityShowsItsContainerAndClosesWhenNoBannerIsMade() {
        @Suppress("UNCHECKED_CAST")
        val sample = Class.forName("com.moloco.sdk.publisher.NativeBannerActivitySample") as Class<Activity>
        val controller = Robolectric.buildActivity(sample).setup()
        assertTrue(controller.get().findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) is FrameLayout)
        // isFinishing right after setup means the activity called finish while starting.
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }
}
