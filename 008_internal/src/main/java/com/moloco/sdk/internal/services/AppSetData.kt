package com.moloco.sdk.internal.services

/**
 * Data class representing the AppSetId values
 */
internal data class AppSetData(val id: String, val scope: ConfigOrigin)
