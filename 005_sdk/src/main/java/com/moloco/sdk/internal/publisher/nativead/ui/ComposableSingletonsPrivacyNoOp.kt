package com.moloco.sdk.internal.publisher.nativead.ui

// Click handler that does nothing.
internal object ComposableSingletonsPrivacyNoOp : () -> Unit {
    /**
     * Fits any parameter that expects a () -> Unit callback.
     */
    override fun invoke() {
    }
}
