package com.moloco.sdk.internal

/**
 * An interface for tracking the initialization status of the app.
 */
interface InitTrackingApi {
    /**
     * Tracks the initialization status of the app.
     *
     * @param initStatus The status of the initialization process.
     * @param region The user's region, which is US by default.
     */
    operator fun invoke(
        initStatus: Result<Unit, Int?>,
        region: String = DefaultRegion,
    )

    companion object {
        // Used as the region when a caller passes none; it fills the {{region}} placeholder.
        const val DefaultRegion = "US"
    }
}
