package com.moloco.sdk.publisher

import android.view.View

/**
 * NativeAdForMediation represents the entry point for mediation partners to render
 * native ads returned by Moloco. It will follow AdLoad interface for basic load operation.
 */
public interface NativeAdForMediation :
    AdLoad,
    NativeAdOrtbRequestRequirements,
    Destroyable {
    /**
     * Lets a mediation partner hear about impressions and general clicks once the ad has handled
     * them.
     */
    public interface InteractionListener {
        public fun onImpressionHandled()
        public fun onGeneralClickHandled()
    }

    /**
     * May be null when the partner does not want these callbacks.
     */
    public var interactionListener: InteractionListener?

    /**
     * Content fields. Fields described in OpenRTB® Native Ads Specification.
     */

    public fun handleGeneralAdClick()

    public fun handleIconClick()

    public fun handleMainImageClick()

    public fun handleImpression()

    /**
     * Every content field is nullable, so a renderer must cope with any of them being absent.
     */
    public val title: String?
    public val description: String?
    public val sponsorText: String?
    public val callToActionText: String?
    public val rating: Float?

    public val iconUri: String?
    public val mainImageUri: String?

    public val video: View?
}
