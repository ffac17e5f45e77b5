/*
 * Keeps one Koin container for the SDK, built on the first read of koin from the context that init
 * stores. init must run before that first read.
 */
package com.moloco.sdk.koin.components

import android.content.Context
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.koin.modules.AnalyticsModule
import com.moloco.sdk.koin.modules.AndroidServicesModule
import com.moloco.sdk.koin.modules.InitModule
import com.moloco.sdk.koin.modules.MolocoXenossModule
import com.moloco.sdk.koin.modules.StorageModule
import com.moloco.sdk.koin.modules.UserTrackerModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

private const val TAG = "MolocoSDKKoinContext"

/**
 * SDK DI container which holds all SDK modules.
 */
internal object MolocoSDKKoinContext {
    private var appContext: Context? = null

    /**
     * Provides lazy reference to Koin object.
     */
    val koin: Koin by lazy {
        koinApplication {
            // Throws if koin is read before init; Kotlin lazy does not cache a failed initializer,
            // so a later read after init can still succeed.
            androidContext(appContext ?: throw UninitializedPropertyAccessException("appContext"))
            modules(AndroidServicesModule)
            modules(StorageModule)
            modules(UserTrackerModule)
            modules(MolocoXenossModule)
            modules(InitModule)
            modules(AnalyticsModule)
        }.koin
    }

    fun init(context: Context) {
        // A repeat call only logs; it still replaces the stored context, but a koin already built
        // keeps the first one.
        if (appContext != null) {
            MolocoLogger.error(TAG, "Already initialized!")
        }

        // Storing the application context avoids holding a shorter-lived context such as an
        // Activity for the object's lifetime.
        appContext = context.applicationContext
    }
}
