/*
 * Registers the custom user event services in a Koin module, binding each interface to its
 * implementation so callers inject the interface type.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.services.events.CustomUserEventBuilderServiceImpl
import com.moloco.sdk.internal.services.events.CustomUserEventConfigServiceImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val MolocoXenossModule: Module = module {
    // factoryOf creates a new builder on every injection, resolving its constructor arguments from
    // the container.
    factoryOf(::CustomUserEventBuilderServiceImpl) { bind<CustomUserEventBuilderService>() }

    // singleOf keeps one config service per container, so every consumer gets the same instance.
    singleOf(::CustomUserEventConfigServiceImpl) { bind<CustomUserEventConfigService>() }
}
