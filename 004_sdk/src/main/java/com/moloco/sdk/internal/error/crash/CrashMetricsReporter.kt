package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetricType
import com.moloco.sdk.internal.client_metrics_data.MetricTag
import com.moloco.sdk.internal.error.crash.delivery.DeliveryOutcome

/**
 * Reports crash-reporting operational telemetry through the central [MetricsRecorder].
 *
 * Hard contract: the pipeline NEVER fails because telemetry fails — every emission swallows
 * throwables.
 */
internal class CrashMetricsReporter(private val metricsRecorder: MetricsRecorder) {
    /** Records whether enabling crash reporting succeeded. */
    fun recordFeatureResult(success: Boolean) = runSafely {
        // The feature tag is fixed to crash_reporting, and the result tag is success or failure.
        metricsRecorder.recordCountEvent(
            CountEvent(ClientMetricType.SdkFeatureEnabled.eventName)
                .withTag(MetricTag.Feature.tagName, FEATURE_NAME)
                .withTag(MetricTag.Result.tagName, if (success) RESULT_SUCCESS else RESULT_FAILURE),
        )
    }

    /** A crash was detected. */
    fun recordCrashDetected() = runSafely {
        metricsRecorder.recordCountEvent(CountEvent(ClientMetricType.MolocoCrashDetected.eventName))
    }

    /** An ANR was detected. */
    fun recordAnrDetected() = runSafely {
        metricsRecorder.recordCountEvent(CountEvent(ClientMetricType.MolocoAnrDetected.eventName))
    }

    /**
     * Emits the crash-report delivery metric for the given outcome: success with the delivery
     * path, failure with its reason, and nothing for a skipped delivery.
     */
    fun recordDelivery(outcome: DeliveryOutcome, deliveryPath: String) = runSafely {
        // Only Delivered logs. Skipped emits neither a log nor a metric.
        when (outcome) {
            is DeliveryOutcome.Delivered -> {
                MolocoLogger.info(TAG, "Crash report delivered via $deliveryPath")
                // A success carries the delivery path as a tag. A failure carries the reason
                // instead and omits the path.
                metricsRecorder.recordCountEvent(
                    CountEvent(ClientMetricType.CrashReportSent.eventName)
                        .withTag(MetricTag.Result.tagName, RESULT_SUCCESS)
                        .withTag(MetricTag.DeliveryPath.tagName, deliveryPath),
                )
            }
            is DeliveryOutcome.Failed -> {
                metricsRecorder.recordCountEvent(
                    CountEvent(ClientMetricType.CrashReportSent.eventName)
                        .withTag(MetricTag.Result.tagName, RESULT_FAILURE)
                        .withTag(MetricTag.Reason.tagName, outcome.reason),
                )
            }
            is DeliveryOutcome.Skipped -> Unit
        }
    }

    /** Internal crash-reporting failure at a NAMED pipeline step. */
    fun recordInternalError(step: String) = runSafely {
        metricsRecorder.recordCountEvent(
            CountEvent(ClientMetricType.CrashReportingInternalError.eventName)
                .withTag(MetricTag.Step.tagName, step),
        )
    }

    private inline fun runSafely(block: () -> Unit) {
        // "Never fail the pipeline": catch Throwable (not Exception).
        try {
            // Catching Throwable also swallows Error subclasses such as OutOfMemoryError, so a
            // telemetry failure never reaches the caller.
            block()
        } catch (_: Throwable) {
            // Telemetry must never break the pipeline; deliberately silent.
        }
    }

    private companion object {
        const val TAG = "CrashReportingMetrics" // Logger tag only (never a host-visible message).
        const val FEATURE_NAME = "crash_reporting"
        const val RESULT_SUCCESS = "success"
        const val RESULT_FAILURE = "failure"
    }
}
