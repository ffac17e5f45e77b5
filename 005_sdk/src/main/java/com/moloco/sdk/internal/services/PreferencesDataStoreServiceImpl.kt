/*
 * Persists and reads single string, number and boolean values by name in a Jetpack Preferences
 * DataStore injected by the caller. Each getter builds a typed key from the name and reads one
 * snapshot of the stored data. `set` picks the key type from the runtime class of the value, and
 * each remove deletes the entry under the matching typed key. The service keeps no state of its
 * own, so every call goes straight to the DataStore.
 */
package com.moloco.sdk.internal.services

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.moloco.sdk.internal.MolocoLogger
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * A class responsible for managing user preferences using Jetpack DataStore Preferences.
 * This class provides methods to store, retrieve, and remove preferences in a type-safe manner.
 */
internal class PreferencesDataStoreServiceImpl(
    private val dataStore: DataStore<Preferences>,
) : DataStoreService {

    /**
     * Writes one entry through `edit`, which applies the change as a single atomic transaction and
     * suspends until the DataStore has committed it.
     */
    private suspend inline fun <T> typeSet(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    /**
     * `data` is a flow of the current stored preferences. `firstOrNull` takes one snapshot and
     * stops collecting, so this returns the stored value, or null when the key is absent.
     */
    override suspend fun getInt(key: String): Int? {
        val prefKey = intPreferencesKey(key)
        return dataStore.data.map { preferences ->
            preferences[prefKey]
        }.firstOrNull()
    }

    override suspend fun getString(key: String): String? {
        val prefKey = stringPreferencesKey(key)
        return dataStore.data.map { preferences ->
            preferences[prefKey]
        }.firstOrNull()
    }


    override suspend fun getBoolean(key: String): Boolean? {
        val prefKey = booleanPreferencesKey(key)
        return dataStore.data.map { preferences ->
            preferences[prefKey]
        }.firstOrNull()
    }

    override suspend fun getFloat(key: String): Float? {
        val prefKey = floatPreferencesKey(key)
        return dataStore.data.map { preferences ->
            preferences[prefKey]
        }.firstOrNull()
    }

    override suspend fun getDouble(key: String): Double? {
        val prefKey = doublePreferencesKey(key)
        return dataStore.data.map { preferences ->
            preferences[prefKey]
        }.firstOrNull()
    }

    override suspend fun getLong(key: String): Long? {
        val prefKey = longPreferencesKey(key)
        return dataStore.data.map { preferences ->
            preferences[prefKey]
        }.firstOrNull()
    }

    /**
     * Removing a key that has no entry leaves the preferences unchanged.
     */
    override suspend fun removeInt(key: String) {
        dataStore.edit { it.remove(intPreferencesKey(key)) }
    }

    override suspend fun removeString(key: String) {
        dataStore.edit { it.remove(stringPreferencesKey(key)) }
    }

    override suspend fun removeFloat(key: String) {
        dataStore.edit { it.remove(floatPreferencesKey(key)) }
    }

    override suspend fun removeDouble(key: String) {
        dataStore.edit { it.remove(doublePreferencesKey(key)) }
    }

    override suspend fun removeLong(key: String) {
        dataStore.edit { it.remove(longPreferencesKey(key)) }
    }

    override suspend fun removeBoolean(key: String) {
        dataStore.edit { it.remove(booleanPreferencesKey(key)) }
    }

    /**
     * `T` is erased at runtime, so the `when` branches on the value's actual class. For example,
     * `set("k", 3)` stores under an Int key and `set("k", 3L)` stores under a Long key. A null
     * value, or a type with no branch such as Short, only logs a warning and stores nothing.
     */
    override suspend fun <T> set(key: String, newValue: T) {
        when (newValue) {
            is Int -> typeSet(intPreferencesKey(key), newValue)
            is String -> typeSet(stringPreferencesKey(key), newValue)
            is Float -> typeSet(floatPreferencesKey(key), newValue)
            is Double -> typeSet(doublePreferencesKey(key), newValue)
            is Long -> typeSet(longPreferencesKey(key), newValue)
            is Boolean -> typeSet(booleanPreferencesKey(key), newValue)
            else -> MolocoLogger.warn("ContentValues", "Unexpected value type: $newValue for key: $key")
        }
    }
}
