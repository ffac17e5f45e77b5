/*
 * Inline ad content: optional system, text fields and pricing, plus non-null lists of impressions,
 * error URLs and creatives.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class InLine(
    val adSystem: AdSystem?,
    val adTitle: String?,
    val description: String?,
    val advertiser: String?,
    val pricing: Pricing?,
    val impressions: List<Impression>,
    val errorUrls: List<String>,
    val creatives: List<Creative>,
)
