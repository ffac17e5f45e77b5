/*
 * Keeps the latest privacy choices in one process-wide holder that any thread can replace and
 * read.
 */
package com.moloco.sdk.publisher.privacy

/**
 * The user's privacy choices, sent with every bid request. A null value is unknown.
 */
public object MolocoPrivacy {
    @Volatile
    public var privacySettings: PrivacySettings = PrivacySettings()
        private set

    @JvmStatic
    public fun setPrivacy(privacySettings: PrivacySettings) {
        this.privacySettings = privacySettings
    }

    public data class PrivacySettings(
        val isUserConsent: Boolean? = null,
        val isAgeRestrictedUser: Boolean? = null,
        val isDoNotSell: Boolean? = null,
        val TCFConsent: String? = null,
        val usPrivacy: String? = null,
    )
}
