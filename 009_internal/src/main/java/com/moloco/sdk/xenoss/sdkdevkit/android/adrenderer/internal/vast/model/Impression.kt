/*
 * A required impression URL with an optional id.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class Impression(
    val id: String?,
    val impressionUrl: String,
)
