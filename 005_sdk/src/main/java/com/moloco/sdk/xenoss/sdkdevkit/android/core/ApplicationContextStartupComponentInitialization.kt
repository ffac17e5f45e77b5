package com.moloco.sdk.xenoss.sdkdevkit.android.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.startup.Initializer
import com.moloco.sdk.internal.MolocoLogger

/**
 * A startup initializer that performs the application context component initialization during Jetpack App
 * Startup.
 */
internal class ApplicationContextStartupComponentInitialization : Initializer<Unit> {

    /**
     * Initializes the application context component.
     *
     * @param context The application context.
     */
    fun initialize(context: Context) {
        SdkContextSetup.setUp(context)
        // Set only after SdkContextSetup.setUp returns, so an exception there leaves the flag
        // false.
        isInitialized = true
        MolocoLogger.info(TAG, "initialized")
    }

    /**
     * Returns a list of dependencies that must be initialized before this initializer.
     *
     * @return A list of dependencies.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf()

    /**
     * Initializes the application context component.
     *
     * @param context The application context.
     */
    override fun create(context: Context) {
        // App Startup and direct callers run the same steps.
        initialize(context = context)
    }

    /**
     * The flag lives in the companion, so it is shared by all instances and stays true once any
     * instance has initialized.
     */
    companion object {
        /**
         * The tag used for logging.
         */
        private const val TAG = "ApplicationContextStartupComponentInitialization"

        /**
         * True if the startup component initialization has been performed, otherwise false.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        var isInitialized: Boolean = false
            /**
             * Only this class can set the flag; tests may read it.
             */
            private set
    }
}
