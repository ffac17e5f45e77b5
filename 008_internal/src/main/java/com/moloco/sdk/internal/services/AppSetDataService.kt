/*
 * Fetches the Google Play services app set ID with a bounded wait, keeps a successful result for
 * 30 minutes, and limits how often failed fetches are retried. getSnapshotAt returns the cached
 * value while it is fresh. Otherwise it clears the cache, checks the retry budget, blocks on the
 * AppSet task for up to timeoutMs, and records a timer metric and a count metric tagged with the
 * outcome. isAvailable applies the same cache and retry checks without fetching. The four mutable
 * fields are shared by both paths, and cacheResult and recordFailure are the places that update
 * them after a fetch.
 */
package com.moloco.sdk.internal.services

import android.content.Context

import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.TimerEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.CountEventType
import com.moloco.sdk.internal.client_metrics_data.MetricTagKey
import com.moloco.sdk.internal.client_metrics_data.TimerEventType

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class AppSetDataService(
    private val context: Context,
    private val metricsRecorder: MetricsRecorder,
    private val timeProviderService: TimeProvider,
) : SnapshotSource {
    /**
     * Null means there is no usable value; only cacheResult sets it to non-null.
     */
    private var cachedData: AppSetData? = null
    private var cachedAtMs: Long = 0L
    /**
     * Wall-clock start of the latest fetch attempt; once the retry budget is spent, fetching
     * resumes only after CACHE_TTL_MS has passed since this moment.
     */
    private var fetchStartedMs: Long = 0L
    /**
     * Counts timeouts, exceptions and empty IDs since the last success or window reset.
     */
    private var failureCount = 0

    override fun isAvailable(): Boolean =
        when (cachedData) {
            // With nothing cached, this is true while fewer than 3 attempts have failed, or once
            // 30 minutes have passed since the last attempt; with a cached value, it is true only
            // after that value has expired.
            null -> failureCount < MAX_RETRIES || isFetchWindowElapsed()
            else -> isCacheExpired()
        }

    @Suppress("TooGenericExceptionCaught")
    override fun getSnapshotAt(timeoutMs: Long): AppSetData? {
        val currentData = cachedData

        if (currentData != null && !isCacheExpired()) {
            MolocoLogger.debugBuildLog(
                TAG,
                "AppSetId cache hit: scope=${currentData.scope}; no fetch",
            )
            return currentData
        }

        // The expired value is dropped before fetching, so a failed refetch returns null rather
        // than stale data.
        cachedData = null
        // Example: the third failure leaves failureCount at 3, so calls within 30 minutes of that
        // attempt's start return null without a request; after that, the counter resets to 0 and
        // three more attempts are allowed.
        if (failureCount >= MAX_RETRIES) {
            if (!isFetchWindowElapsed()) {
                MolocoLogger.debugBuildLog(
                    TAG,
                    "AppSetId fetch skipped: retry budget exhausted",
                )
                return null
            }
            failureCount = 0
        }

        // Set before the wait, so the retry window is counted from the start of the attempt.
        fetchStartedMs = timeProviderService.currentTimeMillis()
        var result: AppSetData? = null
        val timerEvent = metricsRecorder.startTimerEvent(TimerEventType.AppSetIdFetch.eventName)
        // The monotonic clock is used only for the elapsed time in the log.
        val startedAt = timeProviderService.elapsedRealtime()

        MolocoLogger.debugBuildLog(
            TAG,
            "AppSetId fetch started: timeoutMs=$timeoutMs",
        )

        try {
            // Tasks.await blocks the calling thread; called on the main thread it throws
            // IllegalStateException, which the generic catch below records as a failure.
            val finalResult =
                Tasks.await(
                    AppSet.getClient(context).appSetIdInfo,
                    timeoutMs,
                    TimeUnit.MILLISECONDS,
                )

            // A null or empty ID is treated as an empty result, which counts as a failure.
            val id = finalResult.id.takeIf { it?.isNotEmpty() == true }
            result = id?.let { AppSetData(it, parseScope(finalResult.scope)) }

            if (result == null) {
                logFetchResult(RESULT_EMPTY, startedAt, timeoutMs)
                recordFetchMetrics(timerEvent, RESULT_EMPTY)
                result = recordFailure()
            } else {
                logFetchResult(
                    RESULT_SUCCESS,
                    startedAt,
                    timeoutMs,
                    detail = "scope=${result.scope}",
                )
                recordFetchMetrics(timerEvent, RESULT_SUCCESS)
                cacheResult(result)
            }
        } catch (_: TimeoutException) {
            logFetchResult(RESULT_TIMEOUT, startedAt, timeoutMs)
            recordFetchMetrics(timerEvent, RESULT_TIMEOUT)
            result = recordFailure()
        } catch (exception: Exception) {
            logFetchResult(
                RESULT_FAILURE,
                startedAt,
                timeoutMs,
                detail = "reason=${exception.javaClass.simpleName}",
            )
            // Only exception failures carry a reason tag, the exception's simple class name.
            recordFetchMetrics(timerEvent, RESULT_FAILURE, exception.javaClass.simpleName)
            result = recordFailure()
        }

        return result
    }

    private fun isCacheExpired(): Boolean = (timeProviderService.currentTimeMillis() - cachedAtMs) >= CACHE_TTL_MS

    private fun isFetchWindowElapsed(): Boolean = (timeProviderService.currentTimeMillis() - fetchStartedMs) >= CACHE_TTL_MS

    private fun logFetchResult(
        result: String,
        startedAtMs: Long,
        timeoutMs: Long,
        detail: String = "",
    ) {
        MolocoLogger.debugBuildLog(
            TAG,
            "AppSetId fetch $result: " +
                "elapsedMs=${timeProviderService.elapsedRealtime() - startedAtMs}, " +
                "timeoutMs=$timeoutMs $detail",
        )
    }

    private fun cacheResult(data: AppSetData) {
        cachedData = data
        // The TTL is measured from when the value was stored, not from when the fetch began.
        cachedAtMs = timeProviderService.currentTimeMillis()
        failureCount = 0
    }

    private fun recordFailure(): AppSetData? {
        failureCount++
        return null
    }

    // AppSetIdInfo scope values: 1 = app, 2 = developer.
    private fun parseScope(scope: Int): ConfigOrigin =
        when (scope) {
            1 -> ConfigOrigin.APP
            2 -> ConfigOrigin.DEVELOPER
            else -> ConfigOrigin.UNKNOWN
        }

    private fun recordFetchMetrics(
        timerEvent: TimerEvent,
        result: String,
        reason: String? = null,
    ) {
        // The result tag is always added; the reason tag is added to both events only when one is
        // given.
        var recordedTimerEvent = timerEvent.withTag(MetricTagKey.Result.tagName, result)
        var countEvent =
            CountEvent(CountEventType.AppSetIdFetch.eventName)
                .withTag(MetricTagKey.Result.tagName, result)

        if (reason != null) {
            recordedTimerEvent =
                recordedTimerEvent.withTag(
                    MetricTagKey.Reason.tagName,
                    reason,
                )
            countEvent =
                countEvent.withTag(
                    MetricTagKey.Reason.tagName,
                    reason,
                )
        }

        metricsRecorder.recordTimerEvent(recordedTimerEvent)
        metricsRecorder.recordCountEvent(countEvent)
    }

    private companion object {
        private const val TAG = "AppSetDataService"
        private const val MAX_RETRIES = 3
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, used both as the cache lifetime and as the retry lockout
         * window.
         */
        private const val CACHE_TTL_MS = 30 * 60 * 1000L
        private const val RESULT_SUCCESS = "success"
        private const val RESULT_FAILURE = "failure"
        private const val RESULT_TIMEOUT = "timeout"
        private const val RESULT_EMPTY = "empty"
    }
}
