/*
 * Registers the user tracker's Koin definitions: the identifier repository and tracker service as
 * singletons and the UUID identifier generator as a factory, each bound to its interface so it can
 * be looked up by that type.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.services.usertracker.UUIDUserIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepository
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepositoryImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.internal.services.usertracker.UserTrackerServiceImpl
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * Provides dependencies for the User Tracker module.
 */
val UserTrackerModule: Module = module {
    // One shared instance, with constructor parameters filled by Koin from other definitions.
    singleOf(::UserIdentifierRepositoryImpl) { bind<UserIdentifierRepository>() }

    // As a factory, a new generator is created each time one is resolved.
    factoryOf(::UUIDUserIdentifierGenerator) { bind<UserTrackerIdentifierGenerator>() }

    // Also one shared instance, resolved as UserTrackerService.
    singleOf(::UserTrackerServiceImpl) { bind<UserTrackerService>() }
}
