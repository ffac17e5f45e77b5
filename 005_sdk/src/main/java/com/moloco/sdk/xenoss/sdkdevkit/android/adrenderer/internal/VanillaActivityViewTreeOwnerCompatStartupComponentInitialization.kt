/*
 * When androidx.startup runs this initializer, it registers ActivityLifecycleCallbacks on the
 * Application and sets a flag that tests can read.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Application
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.startup.Initializer
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.android_context.getApplicationContext

/**
 * Startup [Initializer] that registers the activity lifecycle callbacks on the [Application].
 */
public class VanillaActivityViewTreeOwnerCompatStartupComponentInitialization : Initializer<Unit> {
    override fun create(context: Context) {
        // The cast throws ClassCastException if the context is not an Application, and create then
        // fails before registering.
        val application = getApplicationContext(context) as Application
        application.registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks)
        // Set only after registration returns, so a failed cast or registration leaves it false.
        initialized = true

        MolocoLogger.info(TAG, "initialized")
    }

    /**
     * An empty list means this initializer waits on no other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    public companion object {
        const val TAG: String = "VanillaActivityViewTreeOwnerCompatStartupComponentInitialization"

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        public var initialized: Boolean = false
            private set
    }
}
