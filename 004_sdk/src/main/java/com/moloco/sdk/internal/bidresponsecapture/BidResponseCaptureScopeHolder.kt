package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.SchedulerHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * CoroutineScope used to run bid response capture work off the caller thread.
 * Uncaught exceptions are logged instead of propagated.
 */
internal object BidResponseCaptureScopeHolder {
    private const val LOG_TAG = "BidResponseCaptureScope"

    private val exceptionHandler = ExceptionLogger()

    /**
     * SupervisorJob keeps one failed capture from cancelling the scope and every later capture.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + SchedulerHub.dispatcherProvider().io + exceptionHandler)

    fun getScope(): CoroutineScope = scope

    /**
     * Without this handler, failures in launched jobs would reach the thread's default uncaught
     * handler.
     */
    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // A failure while logging is swallowed so the handler itself never throws.
            try {
                MolocoLogger.error(LOG_TAG, "Uncaught exception in bid response capture scope", exception)
            } catch (_: Throwable) {
                // Never rethrow; logging failures are ignored.
            }
        }
    }
}
