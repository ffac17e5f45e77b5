/*
 * Implements both MAX parameter interfaces in one class, so the same object serves the initialize,
 * load and show calls. Only the server parameters, the placement id and three privacy flags vary;
 * every other getter returns a fixed value.
 */
package com.moloco.sdk.example

import android.os.Bundle
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

/**
 * The parameters the host SDK hands the adapter: the network's server parameters (app_id,
 * template), the network's ad unit (placement) id and the user's privacy choices.
 */
class HostParameters(
    private val serverParameters: Bundle = Bundle(),
    private val placementId: String = "",
    private val hasUserConsent: Boolean? = null,
    private val isDoNotSell: Boolean? = null,
    private val isAgeRestrictedUser: Boolean? = null,
) : MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
    /**
     * A fixed host-side ad unit id, separate from the network's placement id that
     * getThirdPartyAdPlacementId returns.
     */
    override fun getAdUnitId(): String = "host-ad-unit"
    override fun getLocalExtraParameters(): Map<String, Any> = emptyMap()
    override fun getServerParameters(): Bundle = serverParameters
    override fun getCustomParameters(): Bundle = Bundle()
    /**
     * null means the user made no choice, which is what the host passes when example.consent is
     * unset or not exactly true or false.
     */
    override fun hasUserConsent(): Boolean? = hasUserConsent
    override fun isAgeRestrictedUser(): Boolean? = isAgeRestrictedUser
    override fun isDoNotSell(): Boolean? = isDoNotSell
    override fun getConsentString(): String? = null
    override fun isTesting(): Boolean = false
    override fun getThirdPartyAdPlacementId(): String = placementId
    override fun getBidResponse(): String = ""
    override fun getBidExpirationMillis(): Long = 0
}
