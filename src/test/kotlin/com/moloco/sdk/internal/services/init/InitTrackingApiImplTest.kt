/*
 * Checks the URLs that InitTrackingApiImpl builds from an init result and a region. A recording
 * HttpRequestClient collects every URL it is asked to send, and the test compares that list with
 * the expected host, package name, status and error code.
 */
package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init.SDKInitResponse.Region
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTrackingApiImplTest {
    private val sent = mutableListOf<String>()
    private val api = InitTrackingApiImpl(
        "https://noti-{{region}}.example/sdk/init",
        "com.example.app",
        object : HttpRequestClient {
            override fun send(url: String) {
                sent += url
            }
        },
    )

    @Test
    fun reportsStatusAndErrorCodeToTheRegionsHost() {
        api(Result.Success(Unit), Region.EU)
        api(Result.Failure(403), Region.INDIA)
        // No URL is expected for UNKNOWN_REGION, since the list below holds only two entries;
        // INDIA is expected to fill the host template with asia.
        api(Result.Success(Unit), Region.UNKNOWN_REGION)

        assertEquals(
            listOf(
                "https://noti-eu.example/sdk/init?package_name=com.example.app&status=true",
                "https://noti-asia.example/sdk/init?package_name=com.example.app&status=false&err_code=403",
            ),
            sent,
        )
    }
}
