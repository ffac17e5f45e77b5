/*
 * An ad with an optional id and sequence and exactly one AdChild as its body.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class Ad(
    val id: String?,
    val sequence: Int?,
    val child: AdChild,
)
