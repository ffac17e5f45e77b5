package com.moloco.sdk.internal.gpp

internal data class GppDecision(
    val doNotSell: Boolean?,
    val blocksIlrd: Boolean,
    val result: String,
) {
    // Any explicit "true" wins; otherwise this decision's value takes precedence
    // over the given one.
    fun resolveDoNotSell(usPrivacyDoNotSell: Boolean?): Boolean? {
        return if (usPrivacyDoNotSell == true || doNotSell == true) {
            true
        } else {
            // Examples: (false, null) gives false, (null, false) gives false, (null, null) gives
            // null.
            doNotSell ?: usPrivacyDoNotSell
        }
    }
}
