package com.moloco.sdk.internal.error.crash.delivery

/**
 * Outcome of one crash report delivery attempt.
 */
internal sealed interface DeliveryOutcome {
    /** Delivery failed with the given [reason] code. */
    class DeliveryFailure(val reason: String) : DeliveryOutcome {
        /**
         * Known reason codes. DeliveryFailure accepts any string, so these values are not
         * enforced.
         */
        companion object {
            const val MISSING = "missing"
            const val EXPIRED = "expired"
            const val MAX_ATTEMPTS = "max_attempts"
            const val API_ERROR = "api_error"

            const val UNREADABLE = "unreadable"

            const val BAD_URL = "bad_url"
        }
    }

    /** Delivery succeeded. */
    object DeliverySuccess : DeliveryOutcome

    /** Delivery should be retried, not before [notBeforeMs] when it is set. */
    class RetryAfter(val notBeforeMs: Long?) : DeliveryOutcome
}
