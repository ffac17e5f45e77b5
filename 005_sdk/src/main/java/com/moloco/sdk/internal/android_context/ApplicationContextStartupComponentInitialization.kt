/*
 * Implements an AndroidX Startup Initializer with no dependencies. Its create step stores the
 * context in ApplicationContextHolder, then sets a companion flag that isInitialized reports, and
 * logs.
 */
package com.moloco.sdk.internal.android_context

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.startup.Initializer
import com.moloco.sdk.internal.MolocoLogger

/**
 * Stores the application context when the App starts.
 */
internal class ApplicationContextStartupComponentInitialization : Initializer<Unit> {

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        ApplicationContextHolder.store(context)
        // The flag is set only after the context is stored, so a true result from isInitialized
        // means store has already run.
        initialized = true
        MolocoLogger.info(TAG, "initialized")
    }

    companion object {
        private const val TAG = "ApplicationContextStartupComponentInitialization"

        private var initialized: Boolean = false

        fun isInitialized(): Boolean = initialized

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun resetForTesting() {
        }
    }
}
