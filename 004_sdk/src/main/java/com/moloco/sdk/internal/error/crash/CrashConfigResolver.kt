package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.configs.CrashReportingConfig

/**
 * Returns the [CrashReportingConfig] to honor, or null when no config applies.
 *
 * When [hasInitConfig] is true, [config] is used only if it is enabled and has a non-blank URL.
 * Otherwise the first non-blank of [endpointOverride] and [dsnEndpoint] yields an enabled config
 * pointing at that endpoint.
 */
internal fun resolveConfig(
    hasInitConfig: Boolean,
    config: CrashReportingConfig,
    endpointOverride: String? = null,
    dsnEndpoint: String? = null,
): CrashReportingConfig? {
    // With an init config, endpointOverride and dsnEndpoint are ignored. A disabled config or a
    // blank URL yields null.
    if (hasInitConfig) {
        return config.takeIf { it.enabled && it.url.isNotBlank() }
    }
    // The override wins over the DSN endpoint, and blank values count as absent.
    val endpoint = endpointOverride?.takeIf { it.isNotBlank() } ?: dsnEndpoint?.takeIf { it.isNotBlank() }
    return endpoint?.let { CrashReportingConfig(true, it) }
}
