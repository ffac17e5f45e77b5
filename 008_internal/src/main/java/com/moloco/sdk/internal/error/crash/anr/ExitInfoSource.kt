package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

/*
 * Read-only boundary over the OS's historical process-exit records, so
 * [AppExitInfoAnrReporter] works against an interface instead of the API directly.
 */
internal interface ExitInfoSource {
    /* Returns up to [limit] recent exit records. */
    fun recentExitInfos(limit: Int): List<Entry>

    /* One historical exit record. description is the OS's own subject line, used as
     * the ANR exception message when present. openTraceStream is lazy, so records
     * that are filtered out never open their trace.
     */
    class Entry(
        val reason: Int,
        val timestampMs: Long,
        val importance: Int,
        val description: String?,
        val openTraceStream: () -> InputStream?,
    )
}
