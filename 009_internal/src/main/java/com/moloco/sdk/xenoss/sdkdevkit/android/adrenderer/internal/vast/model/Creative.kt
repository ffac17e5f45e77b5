/*
 * One creative with optional ids, sequence and API framework, wrapping exactly one CreativeChild.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class Creative(
    val id: String?,
    val sequence: Int?,
    val adId: String?,
    val apiFramework: String?,
    val child: CreativeChild,
)
