package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.SchedulerHub
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * SDK-owned [CoroutineScope] for crash-reporting work, not a child of any caller scope.
 *
 * A [SupervisorJob] is required: one failing child must NOT cancel its
 * siblings. The [CoroutineExceptionHandler] catches any throwable that escapes
 * a launched child, logs it and records an internal error, so it can never crash
 * the host app.
 */
object CrashReportingScope {
    /**
     * Each escaped failure builds a fresh reporter on the no-mediation recorder. Any failure
     * inside is swallowed below.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            try {
                MolocoLogger.error(TAG, "Uncaught exception in crash-reporting scope", throwable)
                CrashMetricsReporter(MetricsRecorder.withNoMediation())
                    .recordInternalError("coroutine_handler")
            } catch (_: Throwable) {
                // Never-fail: a throwing handler must not escape.
            }
        }

    /**
     * Work runs on the IO dispatcher from SchedulerHub. The handler sees failures from launch;
     * async failures stay in the Deferred until awaited.
     */
    val scope: CoroutineScope =
        CoroutineScope(
            SupervisorJob() +
                SchedulerHub.dispatchers().io +
                exceptionHandler,
        )

    private const val TAG = "CrashReportingScopes"
}
