package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.Init

/**
 * App-level tunables for [BidResponseGate] — see [BidResponseCaptureConfig.getConfig].
 */
internal data class BidResponseCaptureConfig(
    val enabled: Boolean,
    val uploadUrl: String,
    val sampleRate: Double,
    val maxUploadsPerSession: Int,
) {
    companion object {
        private const val DEFAULT_UPLOAD_URL = "https://sdkopmetrics-us.dsp-api.example/v1/sdk/upload/bid_response"
        const val DEFAULT_MAX_UPLOADS = 10

        // Default state is disabled. The enabled/disabled decision comes from
        // the server-delivered InitResponse (see [fromInitResponse]) unless a
        // non-blank build-time upload URL is set (see [getConfig]).
        val DEFAULT = BidResponseCaptureConfig(
            enabled = false,
            uploadUrl = DEFAULT_UPLOAD_URL,
            sampleRate = 0.0, // Capture none by default; server-delivered `sample_rate` overrides.
            maxUploadsPerSession = DEFAULT_MAX_UPLOADS,
        )

        fun getDefaultConfig(): BidResponseCaptureConfig = DEFAULT

        fun getConfig(): BidResponseCaptureConfig {
            // Build-time upload URL override; empty in this build.
            val buildConfigUrl = ""
            // An empty or blank URL gives no override, so getConfig returns DEFAULT, which is
            // disabled.
            val urlOverride = buildConfigUrl.takeIf { it.isNotBlank() }
            return urlOverride?.let {
                // An override forces capture on and samples every response (rate 1.0).
                DEFAULT.copy(enabled = true, uploadUrl = buildConfigUrl, sampleRate = 1.0)
            } ?: DEFAULT
        }

        /**
         * Builds a [BidResponseCaptureConfig] from the server-delivered
         * `SDKInitResponse.bid_response_collection_config` proto field.
         *
         * If the proto field is absent, the default is returned
         */
        fun fromInitResponse(sdkInitResponse: Init.SDKInitResponse?): BidResponseCaptureConfig {
            // A null response or an absent field both yield DEFAULT, so capture stays disabled.
            val proto = sdkInitResponse
                ?.takeIf { it.hasBidResponseCollectionConfig() }
                ?.bidResponseCollectionConfig
                ?: return getDefaultConfig()

            // A proto scalar of 0 is treated as unset and falls back to DEFAULT_MAX_UPLOADS. For
            // example, 0 becomes 10 and 3 stays 3.
            val effectiveMax = proto.maxUploadsPerSession
                .takeIf { it != 0 }
                ?: DEFAULT_MAX_UPLOADS

            return BidResponseCaptureConfig(
                enabled = proto.enabled,
                uploadUrl = proto.uploadUrl,
                sampleRate = proto.sampleRate,
                maxUploadsPerSession = effectiveMax,
            )
        }

        /**
         * Returns [buildConfigOverride] (defaults to [getConfig]) if it indicates enabled,
         * otherwise derives the config from [sdkInitResponse] (or the default
         * when the response itself is null). Folds together the
         * "build override OR server config OR default" decision so callers do
         * not have to repeat the pattern.
         */
        fun fromInitResponseOrOverride(
            sdkInitResponse: Init.SDKInitResponse?,
            buildConfigOverride: BidResponseCaptureConfig = getConfig(),
        ): BidResponseCaptureConfig {
            // Only an enabled override wins. A disabled one, such as DEFAULT, leaves the decision
            // to the server config.
            return if (buildConfigOverride.enabled) {
                buildConfigOverride
            } else {
                fromInitResponse(sdkInitResponse)
            }
        }
    }
}
