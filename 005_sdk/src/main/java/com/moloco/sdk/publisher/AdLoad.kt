/*
 * The public loading contract shared by ads: load from a bid response and hear success or failure,
 * plus a destroy hook for ads that hold resources.
 */
package com.moloco.sdk.publisher

/**
 * An ad that loads from a bid response.
 */
public interface AdLoad {
    /**
     * True once the last load succeeded.
     */
    public val isLoaded: Boolean

    /**
     * Loads the ad from [bidResponseJson]; [listener], when given, hears the result.
     */
    public fun load(bidResponseJson: String, listener: Listener?)

    /**
     * Receives the loaded ad on success, or the error describing the failure.
     */
    public interface Listener {
        public fun onAdLoadSuccess(molocoAd: MolocoAd)
        public fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

/**
 * An ad that holds resources until it is destroyed.
 */
public interface Destroyable {
    public fun destroy()
}
