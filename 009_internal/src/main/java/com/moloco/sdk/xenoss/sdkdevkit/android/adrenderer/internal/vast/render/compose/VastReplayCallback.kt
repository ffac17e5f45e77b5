package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel

/**
 * Lambda for replaying the VAST ad.
 * Invokes [AdViewModel.onReplay].
 *
 * @param viewModel The [AdViewModel] to handle the replay action.
 */
internal class VastReplayCallback(
    private val viewModel: AdViewModel
) : () -> Unit {
    /**
     * Each call forwards one replay request; this class holds no state of its own.
     */
    override fun invoke() {
        viewModel.onReplay()
    }
}
