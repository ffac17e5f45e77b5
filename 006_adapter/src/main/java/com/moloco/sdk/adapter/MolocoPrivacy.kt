/*
 * Copies consent, age-restriction and do-not-sell flags from one privacy settings object onto
 * another.
 */
package com.moloco.sdk.adapter

/**
 * Mutates the receiver in place, overwriting its three flags; input is only read.
 */
internal fun MolocoPrivacy.PrivacySettings.fillPropertiesWith(input: MolocoPrivacy.PrivacySettings) {
    this.isUserConsent = input.isUserConsent
    this.isAgeRestrictedUser = input.isAgeRestrictedUser
    this.isDoNotSell = input.isDoNotSell
}
