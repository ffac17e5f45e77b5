package com.moloco.sdk.adapter

interface LocationService {
    /**
     * The operator form lets callers write service(); null means no location.
     */
    suspend operator fun invoke(): LocationData?
}
