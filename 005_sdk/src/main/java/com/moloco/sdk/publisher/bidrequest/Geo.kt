package com.moloco.sdk.publisher.bidrequest

/**
 * The user's location as the init response gives it.
 */
public class Geo(
    public val city: String?,
    public val country: String?,
    public val region: String?,
    public val zipCode: String?,
    public val latitude: Float?,
    public val longitude: Float?,
)
