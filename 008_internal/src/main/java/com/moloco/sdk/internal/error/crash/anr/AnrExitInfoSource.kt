package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * [ExitInfoSource] backed by [ActivityManager.getHistoricalProcessExitReasons].
 *
 * On API < 30 returns an empty list.
 *
 * On API ≥ 30 queries system exit records for this package and maps them to [ExitInfoSource.Entry].
 *
 * Returns at most [maxCount] entries and never throws — failures are caught.
 *
 * @param context  Any [android.content.Context]; ActivityManager is resolved internally.
 * @param sdkIntProvider Injected for tests to simulate different API levels; defaults to [Build.VERSION.SDK_INT].
 */
internal class AnrExitInfoSource(
    private val context: Context,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) : ExitInfoSource {

    // The SDK check is what makes the R-only call legal. Any exception from the system query, such
    // as a SecurityException, becomes an empty list.
    override fun recentExitInfos(maxCount: Int): List<ExitInfoSource.Entry> =
        if (sdkIntProvider() < Build.VERSION_CODES.R) emptyList()
        else runCatching { getHistoricalExitReasons(maxCount) }
            .getOrElse { emptyList() }

    @RequiresApi(Build.VERSION_CODES.R)
    fun getHistoricalExitReasons(maxCount: Int): List<ExitInfoSource.Entry> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList() // no ActivityManager → no exit records

        // A null package means this app's own package, pid 0 means all processes, and maxCount
        // caps the records returned (0 means no cap).
        return am.getHistoricalProcessExitReasons(null, 0, maxCount).map { info ->
            ExitInfoSource.Entry(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                getTraceStream = { runCatching { info.traceInputStream }.getOrNull() },
            )
        }
    }
}
