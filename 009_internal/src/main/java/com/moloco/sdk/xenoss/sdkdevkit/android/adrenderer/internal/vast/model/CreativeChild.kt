/*
 * Sealed choice between a single Linear and a list of Companion models, so one creative can carry
 * several companions but only one linear.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal sealed class CreativeChild {
    class Linear(
        val linear: com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Linear,
    ) : CreativeChild()

    class Companions(
        val companions: List<com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Companion>,
    ) : CreativeChild()
}
