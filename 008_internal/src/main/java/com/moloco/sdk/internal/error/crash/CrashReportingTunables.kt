/*
 * Maps the server's crash-reporting config onto CrashTunables, using each field's default when it
 * is absent. Seven fields are clamped to fixed ranges, while the last two keep only positive
 * values. The report lifetime arrives in days and is converted to milliseconds.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.Init

/**
 * Maps the server-issued [Init.SDKInitResponse.CrashReportingConfig] onto
 * [CrashTunables]. Missing fields fall back to
 * [CrashTunables.TunablesDefaults]; present fields are clamped to their allowed
 * range, except the last two knobs, which accept any positive value.
 */
internal fun Init.SDKInitResponse.CrashReportingConfig.toCrashReportingTunables(): CrashTunables {
    val defaults = CrashTunables.TunablesDefaults.defaults()
    // The default lifetime is turned back into whole days so it passes through the same clamp
    // before being multiplied out. For example, a present 120 days clamps to 90, giving
    // 7,776,000,000 ms.
    return CrashTunables(
        maxStoredReports = resolveClampedInt(hasMaxStoredReports(), maxStoredReports, defaults.maxStoredReports, 1..200),
        maxDeliveryAttempts = resolveClampedInt(hasMaxDeliveryAttempts(), maxDeliveryAttempts, defaults.maxDeliveryAttempts, 1..50),
        reportTtlMs = resolveClampedInt(hasReportTtlDays(), reportTtlDays, (defaults.reportTtlMs / MILLIS_PER_DAY).toInt(), 1..90) * MILLIS_PER_DAY,
        maxAnrsPerScan = resolveClampedInt(hasMaxAnrsPerScan(), maxAnrsPerScan, defaults.maxAnrsPerScan, 1..16),
        maxThreadsPerAnr = resolveClampedInt(hasMaxThreadsPerAnr(), maxThreadsPerAnr, defaults.maxThreadsPerAnr, 1..250),
        maxFramesPerStack = resolveClampedInt(hasMaxFramesPerStack(), maxFramesPerStack, defaults.maxFramesPerStack, 1..250),
        maxCauseDepth = resolveClampedInt(hasMaxCauseDepth(), maxCauseDepth, defaults.maxCauseDepth, 1..20),
        maxAnrTotalFrames = resolveIntOrDefault(hasMaxAnrTotalFrames(), maxAnrTotalFrames, defaults.maxAnrTotalFrames),
        maxReportChars = resolveIntOrDefault(hasMaxReportChars(), maxReportChars, defaults.maxReportChars),
    )
}

/**
 * A present value, even zero or negative, is coerced into range; for example, 0 with 1..200
 * becomes 1. An absent field returns the default unclamped.
 */
internal fun resolveClampedInt(present: Boolean, value: Int, default: Int, range: IntRange): Int =
    if (present) value.coerceIn(range) else default

/** Shared default when absent or ≤ 0. */
internal fun resolveIntOrDefault(present: Boolean, value: Int, default: Int): Int =
    if (!present || value <= 0) default else value

/**
 * This is a Long so that day counts up to 90 multiply into milliseconds without Int overflow.
 */
internal const val MILLIS_PER_DAY = 86_400_000L
