@file:JvmName("MediationTypeKt")

package com.moloco.sdk.adapter.mediation

/**
 * MediationType.endpoint returns these for official types only; custom types never reach them.
 */
internal const val MAX_BID_REQUEST_ENDPOINT = "https://sdkfnt.adnet.example/mediations/max"
internal const val LEVELPLAY_BID_REQUEST_ENDPOINT =
    "https://sdkfnt.adnet.example/mediations/levelplay"
internal const val ADMOB_BID_REQUEST_ENDPOINT =
    "https://sdkfnt.adnet.example/mediations/admob"
