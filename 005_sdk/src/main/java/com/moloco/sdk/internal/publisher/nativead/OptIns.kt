package com.moloco.sdk.internal.publisher.nativead

/**
 * Native ad APIs that may still change.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class ExperimentalNativeAdApi

/**
 * Native ad APIs for the SDK's own use.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class InternalNativeApi
