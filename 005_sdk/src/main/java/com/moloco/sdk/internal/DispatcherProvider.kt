package com.moloco.sdk.internal

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Provides coroutine dispatchers for the SDK.
 *
 * This interface allows import and injection of [CoroutineDispatcher]
 * to make dispatcher management easier and more testable.
 */
interface DispatcherProvider {
    /**
     * The main dispatcher associated with the main thread.
     * Used for UI updates like Compose or View modifications.
     */
    val main: CoroutineDispatcher

    /**
     * The default dispatcher for CPU-intensive tasks.
     * Used for background operations like parsing, filtering, or sorting.
     */
    val default: CoroutineDispatcher

    /**
     * The IO dispatcher for disk and network operations.
     * Used for file access, database queries, and HTTP requests.
     */
    val io: CoroutineDispatcher

    /**
     * An unconfined dispatcher that does not confine coroutines to any specific thread.
     * Can be used in rare scenarios where coroutine resumes must be ultra-lightweight
     * or thread placement is irrelevant.
     */
    val unconfined: CoroutineDispatcher
}
