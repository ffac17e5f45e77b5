/*
 * Sorts class names by prefix: isMolocoClass matches the SDK's own package or any of three
 * mediation adapter prefixes, and isCrashClass matches only the crash-reporting package, which
 * also falls under the SDK prefix.
 */
package com.moloco.sdk.internal.error.crash

internal object SdkPackageFilter {
    private val SDK_PACKAGE_PREFIXES = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco",
    )

    private const val CRASH_PACKAGE = "com.moloco.sdk.internal.error.crash"

    fun isMolocoClass(className: String): Boolean =
        SDK_PACKAGE_PREFIXES.any { className.startsWith(it) }

    fun isCrashClass(className: String): Boolean =
        className.startsWith(CRASH_PACKAGE)
}
