/*
 * Defines what an ad screen observes and calls: StateFlows for replay, go-next and CTA
 * availability, and the part on screen, each paired with a callback the UI invokes.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ButtonRecorder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.DECViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import kotlinx.coroutines.flow.StateFlow

interface AdViewModel : ButtonRecorder {
    val canReplay: StateFlow<Boolean>
    fun onReplay()
    val goNextAction: StateFlow<GoNextAction>
    fun onGoNextActionDelayPassed()
    fun onGoNextAction()
    val ctaAvailable: StateFlow<Boolean>
    fun onCTA()
    /**
     * Nullable, so observers must handle the case where no ad part is current.
     */
    val currentAdPart: StateFlow<AdPart?>

    /**
     * RequiresDelay carries its wait in seconds, while the other two states are singleton objects.
     */
    sealed class GoNextAction {
        object NotAvailable : GoNextAction()
        object Available : GoNextAction()
        data class RequiresDelay(val seconds: Int) : GoNextAction()
    }

    /**
     * Each subclass overrides isLastAdPart through its constructor, so the flag counts in
     * data-class equality.
     */
    sealed class AdPart(open val isLastAdPart: Boolean) {
        data class Linear(
            val viewModel: LinearViewModel, override val isLastAdPart: Boolean
        ) : AdPart(isLastAdPart)

        data class Companion(
            val viewModel: CompanionViewModel,
            override val isLastAdPart: Boolean
        ) : AdPart(isLastAdPart)

        data class DEC(val viewModel: DECViewModel, override val isLastAdPart: Boolean) :
            AdPart(isLastAdPart)
    }
}
