/*
 * The advertising ID lookup result: either an ID, or none usable.
 */
package com.moloco.sdk.internal.services

sealed class AdData {
    data class Available(val id: String) : AdData()

    object Unavailable : AdData()
}
