/*
 * Carries the event collection flags and tracking URLs from the init response.
 * Moloco.onInitialized sets them once through configure, and other services read them back through
 * the getters.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

/**
 * Event collection settings from the init response.
 */
interface CustomUserEventConfigService {
    fun configure(
        eventCollectionEnabled: Boolean,
        userTrackingEnabled: Boolean,
        appForegroundUrl: String,
        appBackgroundUrl: String,
    )

    fun isCustomUserEventReportingEnabled(): Boolean

    fun isUserTrackingEnabled(): Boolean

    fun applicationForegroundUrl(): String

    fun applicationBackgroundUrl(): String
}
