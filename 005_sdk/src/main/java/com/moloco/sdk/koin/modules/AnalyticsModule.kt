/*
 * Declares the analytics bindings as factories, so every resolve builds a fresh instance. The
 * lifecycle tracker gets the process-wide lifecycle and a listener resolved from this module. The
 * analytics service needs builder and config services registered elsewhere in the same container.
 */
package com.moloco.sdk.koin.modules

import androidx.lifecycle.ProcessLifecycleOwner
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTrackerImpl
import com.moloco.sdk.internal.services.SingleObserverBackgroundThenForegroundAnalyticsListener
import com.moloco.sdk.internal.services.analytics.AnalyticsService
import com.moloco.sdk.internal.services.analytics.AnalyticsServiceImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

/**
 * Analytics module.
 */
internal val AnalyticsModule = module {
    // Each resolve creates a new AnalyticsServiceImpl with its own new PersistentHttpRequest.
    factory<AnalyticsService> {
        AnalyticsServiceImpl(
            PersistentHttpRequest(),
            get<CustomUserEventBuilderService>(),
            get<CustomUserEventConfigService>(),
        )
    }

    // factoryOf fills each constructor parameter by resolving its type from the container.
    factoryOf(::SingleObserverBackgroundThenForegroundAnalyticsListener)

    factory<AnalyticsApplicationLifecycleTracker> {
        // ProcessLifecycleOwner reports foreground and background for the whole app process rather
        // than for a single Activity.
        AnalyticsApplicationLifecycleTrackerImpl(
            ProcessLifecycleOwner.get().lifecycle,
            get<SingleObserverBackgroundThenForegroundAnalyticsListener>()
        )
    }
}
