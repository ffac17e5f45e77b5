package com.applovin.mediation.adapters.moloco

import androidx.core.os.bundleOf
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.example.ExampleApp
import com.moloco.sdk.example.HostActivity
import com.moloco.sdk.example.HostParameters
import com.moloco.sdk.example.runMainLooperUntil
import com.moloco.sdk.stubs.AdServerStandIn
import com.moloco.sdk.xenoss.sdkdevkit.android.core.SERVER_OVERRIDE_PROPERTY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeJobTest {

    @Test
    fun initializeFailsWithoutOrWithARefusedAppIdThenSucceedsOnce() {
        AdServerStandIn(listOf(ExampleApp.app)).use { standIn ->
            System.setProperty(SERVER_OVERRIDE_PROPERTY, standIn.url)
            val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            val adapter = MolocoMediationAdapter(AppLovinSdk.getInstance(activity))
            fun initialize(vararg serverParameters: Pair<String, String>): Pair<InitializationStatus, String?> {
                var result: Pair<InitializationStatus, String?>? = null
                adapter.initialize(HostParameters(bundleOf(*serverParameters)), activity) { status, message -> result = status to message }
                assertTrue(runMainLooperUntil { result != null })
                return result!!
            }

            assertEquals(InitializationStatus.INITIALIZED_FAILURE to "Initialization failed: the app key is missing", initialize())
            assertEquals(
                InitializationStatus.INITIALIZED_FAILURE to "Initialization failed: the app key other-app is not valid",
                initialize("app_id" to "other-app"),
            )
            assertEquals(InitializationStatus.INITIALIZED_SUCCESS to null, initialize("app_id" to ExampleApp.APP_KEY))
            val initRequests = standIn.requests.count { it.path.endsWith("/v1/init") }
            assertEquals(2, initRequests)

            // Later calls answer at once, without asking the server again.
            assertEquals(InitializationStatus.INITIALIZED_SUCCESS to null, initialize("app_id" to "anything"))
            assertEquals(initRequests, standIn.requests.count { it.path.endsWith("/v1/init") })
        }
    }

    @Test
    fun versionsAreTheAdaptersRelease() {
        val adapter = MolocoMediationAdapter(AppLovinSdk.getInstance(Robolectric.buildActivity(HostActivity::class.java).get()))
        assertEquals("3.7.0", adapter.sdkVersion)
        assertTrue(adapter.adapterVersion.startsWith(adapter.sdkVersion + "."))
    }
}
