package com.moloco.sdk.internal.error.crash

/**
 * Defaults apply when the init response omits a field. Here reportTtlMs is 10 days, which is
 * 864,000,000 ms.
 */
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
        private const val MS_PER_DAY = 24L * 60L * 60L * 1000L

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
