/*
 * Wraps one controller per playlist step. Being sealed, it lets a when over Linear, Companion and
 * DEC be exhaustive. Unlike AdPart, these items carry no last-part flag.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.DECController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearController

internal sealed class PlaylistItem {
    class Linear(val linear: LinearController) : PlaylistItem()
    class Companion(val companion: CompanionController) : PlaylistItem()
    class DEC(val dec: DECController) : PlaylistItem()
}
