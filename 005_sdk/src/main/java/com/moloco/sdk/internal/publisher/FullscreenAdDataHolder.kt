/*
 * Mutable holder for one fullscreen ad's state: the renderer, its SDK events and BUrlData, the job
 * tied to display state, and a listener of type T. Every field starts null until assigned.
 */
package com.moloco.sdk.internal.publisher

import androidx.annotation.VisibleForTesting

import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.FullscreenAd

import kotlinx.coroutines.Job

@VisibleForTesting
internal class FullscreenAdDataHolder<T : AdShowListener>(
    var ad: FullscreenAd<AggregatedAdShowListener, AggregatedOptions>? = null,
    var sdkEvents: SdkEvents? = null,
    var bUrlData: BUrlData? = null,
    var adDisplayStateJob: Job? = null,
    var adShowListener: T? = null,
)
