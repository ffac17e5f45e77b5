/*
 * Holds the Koin instance the renderer resolves from. init must run before koin is read, because
 * reading an unset lateinit throws UninitializedPropertyAccessException.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core.koin

import org.koin.core.Koin

/**
 * The renderer's DI container: the SDK hands in its own Koin when it starts.
 */
object XenossKoinContext {
    lateinit var koin: Koin
        private set

    fun init(koin: Koin) {
        this.koin = koin
    }
}
