/*
 * Declares two Koin modules that map service interfaces to their implementations.
 * AndroidServicesModule registers each service as a factory, so every injection builds a new
 * instance. StorageModule registers one shared DataStoreService backed by a preferences file.
 * Neither module is created at start, so instances are built only when first requested.
 */
package com.moloco.sdk.koin.modules

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.moloco.sdk.internal.services.AdDataService
import com.moloco.sdk.internal.services.AdDataServiceImpl
import com.moloco.sdk.internal.services.AndroidDeviceInfoService
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AppInfoServiceImpl
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.AudioServiceImpl
import com.moloco.sdk.internal.services.DataStoreService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.NetworkInfoService
import com.moloco.sdk.internal.services.NetworkInfoServiceImpl
import com.moloco.sdk.internal.services.PreferencesDataStoreServiceImpl
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.ScreenInfoServiceImpl
import com.moloco.sdk.internal.services.TimeProviderService
import com.moloco.sdk.internal.services.TimeProviderServiceImpl
import com.moloco.sdk.internal.services.proto.ProtoEncoderService
import com.moloco.sdk.internal.services.proto.ProtoEncoderServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

/**
 * Name of the preferences data store file used by the SDK.
 */
private const val MOLOCO_SDK_PREFERENCES_NAME = "moloco_sdk_preferences"


/**
 * Koin module for creating Android services.
 */
public val AndroidServicesModule: Module = module(createdAtStart = false) {
    // factoryOf takes a constructor reference and resolves its parameters from Koin; bind lets
    // callers ask for the interface rather than the implementation class.
    factoryOf(::AppInfoServiceImpl) { bind<AppInfoService>() }
    factoryOf(::NetworkInfoServiceImpl) { bind<NetworkInfoService>() }
    factoryOf(::AndroidDeviceInfoService) { bind<DeviceInfoService>() }
    factoryOf(::ScreenInfoServiceImpl) { bind<ScreenInfoService>() }
    factoryOf(::TimeProviderServiceImpl) { bind<TimeProviderService>() }
    factoryOf(::ProtoEncoderServiceImpl) { bind<ProtoEncoderService>() }
    factoryOf(::AdDataServiceImpl) { bind<AdDataService>() }
    factoryOf(::AudioServiceImpl) { bind<AudioService>() }
}

/**
 * Koin module for creating Storage.
 */
public val StorageModule: Module = module(createdAtStart = false) {
    // single keeps one DataStore for this file for the Koin container's lifetime. DataStore does
    // not allow more than one active instance for the same file in a process.
    single<DataStoreService> {
        // produceFile is only called when the DataStore is first used. androidContext() needs Koin
        // to have been started with an Android context.
        val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory
            .create(
                produceFile = {
                    androidContext().preferencesDataStoreFile(MOLOCO_SDK_PREFERENCES_NAME)
                },
            )

        // Callers see only the DataStoreService wrapper, not the raw DataStore.
        PreferencesDataStoreServiceImpl(dataStore)
    }
}
