/*
 * Holds the limits on stored, retried and kept crash and ANR report data, and builds them from the
 * crash-reporting config in the init response. A config field is used only when its has-method
 * says it is present, and is then clamped to a fixed range. An absent field falls back to the
 * matching DEFAULT value.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.Init
import kotlin.ranges.IntRange

internal data class CrashReportingTunables(
    val maxStoredReports: Int,
    val maxDeliveryAttempts: Int,
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    val maxCauseChainDepth: Int,
) {
    companion object {
        /**
         * The fallback for every absent config field, and what the ANR reporter uses when no
         * tunables lambda is given.
         */
        val DEFAULT = CrashReportingTunables(
            maxStoredReports = 20,
            maxDeliveryAttempts = 10,
            reportTtlMs = 10L * MS_PER_DAY,
            maxAnrsPerScan = 5,
            maxThreadsPerAnr = 40,
            maxFramesPerStack = 250,
            maxCauseChainDepth = 20,
        )
    }
}

private const val MS_PER_DAY = 24L * 60L * 60L * 1000L

/**
 * Out-of-range values are clamped, not rejected: with range 1..200, a present 500 becomes 200 and
 * a present 0 becomes 1. The default is used only when the field is absent, and it is not clamped.
 */
private fun coerceOrDefault(present: Boolean, value: Int, default: Int, range: IntRange): Int =
    if (present) value.coerceIn(range) else default

internal fun Init.SDKInitResponse.CrashReportingConfig.toCrashReportingTunables(): CrashReportingTunables {
    val d = CrashReportingTunables.DEFAULT
    // The TTL is set in whole days but stored in milliseconds. A present 120 clamps to 90 and
    // becomes 7,776,000,000 ms, while an absent value turns the 10-day default back into 10 before
    // multiplying again.
    return CrashReportingTunables(
        maxStoredReports    = coerceOrDefault(hasMaxStoredReports(),    maxStoredReports,    d.maxStoredReports,    1..200),
        maxDeliveryAttempts = coerceOrDefault(hasMaxDeliveryAttempts(), maxDeliveryAttempts, d.maxDeliveryAttempts, 1..50),
        reportTtlMs         = coerceOrDefault(hasReportTtlDays(),        reportTtlDays,       (d.reportTtlMs / MS_PER_DAY).toInt(), 1..90) * MS_PER_DAY,
        maxAnrsPerScan      = coerceOrDefault(hasMaxAnrsPerScan(),       maxAnrsPerScan,      d.maxAnrsPerScan,      1..16),
        maxThreadsPerAnr    = coerceOrDefault(hasMaxThreadsPerAnr(),     maxThreadsPerAnr,    d.maxThreadsPerAnr,    1..250),
        maxFramesPerStack   = coerceOrDefault(hasMaxFramesPerStack(),    maxFramesPerStack,   d.maxFramesPerStack,   1..250),
        maxCauseChainDepth  = coerceOrDefault(hasMaxCauseDepth(),        maxCauseDepth,       d.maxCauseChainDepth,  1..20),
    )
}
