/*
 * Names an ad system and its version; either one may be null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class AdSystem(
    val name: String?,
    val version: String?,
)
