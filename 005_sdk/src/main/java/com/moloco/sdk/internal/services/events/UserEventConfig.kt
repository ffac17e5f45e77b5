/*
 * Holds the switches and URLs for user event reporting, along with a default value.
 */
package com.moloco.sdk.internal.services.events

/**
 * An empty URL means that event has no target.
 */
internal class UserEventConfig(
    val eventReportingEnabled: Boolean,
    val userTrackingEnabled: Boolean,
    val appForegroundUrl: String,
    val appBackgroundUrl: String,
)

/**
 * Until the init response configures it: nothing is reported, no user is tracked.
 */
internal val defaultUserEventConfig = UserEventConfig(
    eventReportingEnabled = false,
    userTrackingEnabled = false,
    appForegroundUrl = "",
    appBackgroundUrl = "",
)
