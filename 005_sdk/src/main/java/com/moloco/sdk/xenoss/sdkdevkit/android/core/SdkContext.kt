/*
 * Stores the application context in the shared holder at startup and lets renderer code read it
 * back. ApplicationContext delegates to getApplicationContext and passes the optional context
 * along.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core

import android.content.Context
import com.moloco.sdk.internal.android_context.ApplicationContextHolder
import com.moloco.sdk.internal.android_context.getApplicationContext

/**
 * Sets up the SDK's Android context; the startup initializer calls it when the app starts.
 */
internal object SdkContextSetup {
    fun setUp(context: Context) {
        // This is the same holder Moloco.initialize stores into, so either path fills it.
        ApplicationContextHolder.store(context)
    }
}

/**
 * The application context the SDK was set up with.
 */
internal fun ApplicationContext(context: Context? = null): Context = getApplicationContext(context)
