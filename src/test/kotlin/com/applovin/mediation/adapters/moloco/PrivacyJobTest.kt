/*
 * Loads one interstitial per privacy setting and reads the regs.ext object of the resulting bid
 * request, so the consent and do-not-sell values passed in the adapter parameters can be traced
 * into the request. The load helper waits for the loaded callback before reading the last /bid
 * request, so each load must finish before the next one starts. A final step destroys the adapter
 * and then tries a show.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.moloco.sdk.example.FullscreenHost
import com.moloco.sdk.example.PrintingListener
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import com.moloco.sdk.example.HostSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyJobTest {

    @Test
    fun hostsConsentReachesTheBidRequestAndDestroyLetsTheAdGo() = HostSession.initialized().use { fixture ->
        val host = FullscreenHost()
        fixture.bidWith("vast-inline.xml")
        fun load(consent: Boolean?, doNotSell: Boolean?): JSONObject {
            val listener = PrintingListener(MaxInterstitialAdapterListener::class.java)
            val parameters = fixture.parameters("interstitial-unit", consent = consent, doNotSell = doNotSell)
            fixture.adapter.loadInterstitialAd(parameters, fixture.activity, listener.listener)
            assertTrue(host.runUntil { listener.has("onInterstitialAdLoaded") })
            // last(), because each load adds a /bid request and the one just made is the latest.
            return JSONObject(fixture.requested("/bid").last().body).getJSONObject("regs").getJSONObject("ext")
        }

        val given = load(consent = true, doNotSell = false)
        // The adapter also copies the values into the SDK's global privacy settings.
        assertEquals(MolocoPrivacy.PrivacySettings(isUserConsent = true, isDoNotSell = false), MolocoPrivacy.privacySettings)
        // Consent true becomes gdpr 1 and do-not-sell false becomes ccpa 0, both as integers.
        assertEquals(1, given.get("gdpr"))
        assertEquals(0, given.get("ccpa"))

        val unknown = load(consent = null, doNotSell = true)
        // Unknown consent is sent as JSON null, not as 0.
        assertEquals(JSONObject.NULL, unknown.get("gdpr"))
        assertEquals(1, unknown.get("ccpa"))

        // Destroy (job 9): the loaded interstitial is gone, a show starts nothing.
        fixture.adapter.onDestroy()
        val listener = PrintingListener(MaxInterstitialAdapterListener::class.java)
        fixture.adapter.showInterstitialAd(fixture.parameters("interstitial-unit"), fixture.activity, listener.listener)
        host.runFor(200)
        // No fullscreen activity was started for the show.
        assertTrue(host.activity == null)
        assertFalse(listener.has("onInterstitialAdDisplayed"))
    }
}
