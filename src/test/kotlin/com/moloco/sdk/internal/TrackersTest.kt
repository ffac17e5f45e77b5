/*
 * Checks URL macro filling in two trackers by giving them a transport that only records, in order,
 * the URLs it is asked to send.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackersTest {
    private val sent = mutableListOf<String>()
    private val transport = object : PersistentHttpRequest {
        override fun send(url: String) {
            sent += url
        }
    }

    @Test
    fun billingUrlGetsThePriceAndSdkEventsTheTimestamp() {
        // Every occurrence of the price macro is replaced, so both p and q get 1.25.
        BUrlTrackerImpl(transport).invoke("https://bill.example/b?p=\${AUCTION_PRICE}&q=\${AUCTION_PRICE}", 1.25f)
        // With no price, the macro stays as written.
        BUrlTrackerImpl(transport).invoke("https://bill.example/b?p=\${AUCTION_PRICE}", null)
        // The timestamp macro takes the given number as is, so 42 gives ts=42.
        SdkEventUrlTrackerImpl(transport)("https://events.example/show?ts=[TIMESTAMP]", 42L)
        assertEquals(
            listOf(
                "https://bill.example/b?p=1.25&q=1.25",
                "https://bill.example/b?p=\${AUCTION_PRICE}",
                "https://events.example/show?ts=42",
            ),
            sent,
        )
    }
}
