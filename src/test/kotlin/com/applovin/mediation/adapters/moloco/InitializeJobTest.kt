/*
 * Checks initialization through a fresh HostSession. The local initialize helper returns the
 * status together with the message the callback received, so both are compared at once. The
 * sequence matters: a missing key, a refused key and the valid key come before a repeat call, and
 * the request counts assume exactly that order.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.moloco.sdk.example.ExampleApp
import com.moloco.sdk.example.HostSession
import com.moloco.sdk.example.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeJobTest {

    @Test
    fun initializeFailsWithoutOrWithARefusedAppIdThenSucceedsOnce() = HostSession().use { session ->
        fun initialize(appKey: String?): Pair<InitializationStatus?, String?> {
            var message: String? = null
            // The message is read after initialize returns, so these assertions need the callback
            // to have run by then.
            return session.initialize(appKey) { _, m -> message = m } to message
        }

        assertEquals(InitializationStatus.INITIALIZED_FAILURE to "Initialization failed: the app key is missing", initialize(null))
        assertEquals(
            InitializationStatus.INITIALIZED_FAILURE to "Initialization failed: the app key other-app is not valid",
            initialize("other-app"),
        )
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS to null, initialize(ExampleApp.APP_KEY))
        // Three calls make two server requests, because the missing key is refused without one.
        assertEquals(2, session.requested("/v1/init").size)
        // The SDK reports how its init went.
        assertTrue(runMainLooperUntil { session.requested("/sdk/init").size == 2 })
        // A set, because the two reports may arrive in either order: the refused try reports
        // status false with error code 403, and the success reports no error code.
        assertEquals(setOf("false" to "403", "true" to null), session.requested("/sdk/init").map { it.query["status"] to it.query["err_code"] }.toSet())

        // Later calls answer at once, without asking the server again.
        assertEquals(InitializationStatus.INITIALIZED_SUCCESS to null, initialize("anything"))
        // The count is unchanged and an arbitrary key still succeeds, because the earlier success
        // is kept.
        assertEquals(2, session.requested("/v1/init").size)
    }

    @Test
    fun versionsAreTheAdaptersRelease() = HostSession().use { session ->
        assertEquals("3.7.0", session.adapter.sdkVersion)
        // adapterVersion is the SDK version followed by a further dot-separated part.
        assertTrue(session.adapter.adapterVersion.startsWith(session.adapter.sdkVersion + "."))
    }
}
