/*
 * Holds one compile-time constant URL string, shared through a singleton object.
 */
package com.moloco.sdk.adapter.bid

object BidRequestSamples {
    const val testAdUnitIdApiUrl = "https://bidfnt-us.adnet.example/aequus"
}
