/*
 * Declares how application foreground and background transitions are recorded, with their
 * timestamps.
 */
package com.moloco.sdk.internal.services.analytics

internal interface AnalyticsService {

    fun recordApplicationForeground(
        eventTimestamp: Long,
        bgEventTimestamp: Long,
    )

    fun recordApplicationBackground(
        eventTimestamp: Long,
    )
}
