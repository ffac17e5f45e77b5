package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init.SDKInitResponse.Region
import com.moloco.sdk.internal.Result

/**
 * API to report whether the SDK initialization was a success
 */
internal interface InitTrackingApi {
    /**
     * A caller that omits the region reports against the US tracking host.
     */
    operator fun invoke(
        initStatus: Result<Unit, Int>,
        region: Region = DefaultRegion,
    )

    companion object {
        val DefaultRegion: Region = Region.US
    }
}
