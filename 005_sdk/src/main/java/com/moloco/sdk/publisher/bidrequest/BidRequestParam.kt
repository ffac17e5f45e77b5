package com.moloco.sdk.publisher.bidrequest

import com.moloco.sdk.Init.SDKInitResponse

/**
 * Helper function to convert SDKInitResponse.Geo to Geo
 */
fun SDKInitResponse.Geo.toGeo(): Geo {
    // Arguments are positional, so this order must match Geo's constructor parameters.
    return Geo(city, countryIso3Code, countryIso2Code, zipCode, latitude, longitude)
}
