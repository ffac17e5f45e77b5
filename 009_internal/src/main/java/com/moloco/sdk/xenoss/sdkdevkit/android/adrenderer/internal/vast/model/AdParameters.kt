/*
 * Carries an ad parameter string, plus a nullable flag for whether it is XML-encoded.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class AdParameters(
    val value: String,
    val isXmlEncoded: Boolean?,
)
