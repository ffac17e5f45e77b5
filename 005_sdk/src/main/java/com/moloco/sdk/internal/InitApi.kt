package com.moloco.sdk.internal

import com.moloco.sdk.internal.protobuf.MolocoSdk

interface InitApi {
    /**
     * The result holds the init response or a String, for the given app key.
     */
    suspend operator fun invoke(appKey: String): Result<MolocoSdk.InitResponse, String>
}
