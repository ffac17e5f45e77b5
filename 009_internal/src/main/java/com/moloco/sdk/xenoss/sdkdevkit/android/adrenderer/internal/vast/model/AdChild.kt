/*
 * Models an ad body as a sealed choice of InLine or Wrapper, so a when over both cases needs no
 * else branch.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal sealed class AdChild {
    class InLine(val inline: com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.InLine) : AdChild()

    class Wrapper(val wrapper: com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Wrapper) : AdChild()
}
