/*
 * Shared state and helpers for the Moloco adapters: an initialization flag, integration
 * identifiers, and privacy settings forwarded from MAX parameters.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.moloco.sdk.adapter.MolocoPrivacy
import com.moloco.sdk.adapter.applovin.Version
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Set only after a successful Moloco initialization, so a failed attempt is retried on the next
 * initialize call.
 */
internal val isMolocoSdkInitialized = AtomicBoolean(false)
const val MOLOCO_MAX = "MOLOCO_SDK_MAX"
val MOLOCO_MAX_VERSION = Version.applovinSdkVersion

fun setPrivacy(
    parameters: MaxAdapterResponseParameters
) {
    val settings = MolocoPrivacy.PrivacySettings().apply {
        isUserConsent = parameters.hasUserConsent()
        isAgeRestrictedUser = parameters.isAgeRestrictedUser
        isDoNotSell = parameters.isDoNotSell
    }
    MolocoPrivacy.setPrivacy(settings)
}
