package com.moloco.sdk.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Default implementation of [DispatcherProvider] using standard Kotlin coroutine dispatchers.
 *
 * This class delegates to:
 * - [Dispatchers.Main] for UI operations
 * - [Dispatchers.Default] for CPU-bound tasks
 * - [Dispatchers.IO] for disk and network I/O
 * - [Dispatchers.Unconfined] for lightweight resumption without thread confinement
 */
internal class DispatcherProviderImpl: DispatcherProvider {
    /**
     * Each getter reads the Dispatchers value on access instead of storing it. Dispatchers.Main
     * needs an Android main looper, or a test replacement set through Dispatchers.setMain.
     */
    override val main: CoroutineDispatcher
        get() = Dispatchers.Main

    override val default: CoroutineDispatcher
        get() = Dispatchers.Default

    override val io: CoroutineDispatcher
        get() = Dispatchers.IO

    override val unconfined: CoroutineDispatcher
        get() = Dispatchers.Unconfined

}
