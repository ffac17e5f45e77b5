/*
 * Enumerates exactly two creative kinds, Image and JS.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal enum class CreativeType {
    Image,
    JS,
}
