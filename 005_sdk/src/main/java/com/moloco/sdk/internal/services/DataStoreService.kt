/*
 * Declares a suspending key-value store with a nullable getter and a remover for each primitive
 * type and String, plus one generic setter for writes.
 */
package com.moloco.sdk.internal.services

internal interface DataStoreService {
    suspend fun getInt(key: String): Int?
    suspend fun getString(key: String): String?
    suspend fun getBoolean(key: String): Boolean?
    suspend fun getFloat(key: String): Float?
    suspend fun getDouble(key: String): Double?
    suspend fun getLong(key: String): Long?

    suspend fun removeInt(key: String)
    suspend fun removeString(key: String)
    suspend fun removeFloat(key: String)
    suspend fun removeDouble(key: String)
    suspend fun removeLong(key: String)
    suspend fun removeBoolean(key: String)

    /**
     * T is unconstrained, so the compiler accepts a value of any type here.
     */
    suspend fun <T> set(key: String, newValue: T)
}
