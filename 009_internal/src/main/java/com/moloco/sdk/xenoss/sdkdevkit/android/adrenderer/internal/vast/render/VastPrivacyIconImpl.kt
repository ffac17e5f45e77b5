/*
 * Prepares an optional privacy icon resource in the background, exposes it to renderers as a state
 * flow, and handles its clicks, display tracking and teardown. The init coroutine publishes the
 * prepared handler into a mutable flow, which vastPrivacyIcon maps to its resource. destroy, which
 * also runs when preparation throws, releases any published handler, and a handler that finishes
 * after destroy is released instead of published.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class VastPrivacyIconImpl(
    private val icon: VastResource?,
    widthPx: Int?,
    heightPx: Int?,
    private val clickLink: String?,
    scope: CoroutineScope,
    context: Context,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
    private val trackClick: (() -> Unit)?,
    private val trackDisplay: (() -> Unit)?
) : VastPrivacyIcon {
    /**
     * Null until preparation finishes and again after destroy; owns the handler it holds.
     */
    private val iconResourceHandler: MutableStateFlow<PreparedVastResourceHandler?> =
        MutableStateFlow(null)
    private var isDestroyed = false

    init {
        scope.launch {
            var preparedResourceHandler: PreparedVastResourceHandler? = null
            try {
                // A null icon yields a null handler, so nothing beyond the initial null is
                // published; missing sizes become 0 and both trailing callbacks are no-ops.
                preparedResourceHandler = icon?.let { iconResource ->
                    prepareVastResource(
                        iconResource,
                        context,
                        customUserEventBuilderService,
                        externalLinkHandler,
                        widthPx ?: 0,
                        heightPx ?: 0,
                        {},
                        {}
                    )
                }
                // The handler is published only after preparation succeeds, so observers never see
                // a partly prepared resource. One finished after destroy is destroyed instead.
                if (isDestroyed) preparedResourceHandler?.destroy() else iconResourceHandler.value = preparedResourceHandler
            } catch (e: Exception) {
                // On failure any handler already built is released and the whole icon is
                // destroyed, so the flow stays null.
                preparedResourceHandler?.destroy()
                this@VastPrivacyIconImpl.destroy()
            }
        }
    }

    /**
     * The upstream map is collected only while there are subscribers and starts as null.
     */
    override val vastPrivacyIcon: StateFlow<PreparedVastResource?> =
        iconResourceHandler
            .map { iconResourceHandler ->
                iconResourceHandler?.resource
            }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    override fun destroy() {
        isDestroyed = true
        iconResourceHandler.value?.destroy()
        iconResourceHandler.value = null
    }

    override fun onVastPrivacyIconClick() {
        // With no click link nothing happens, not even click tracking; otherwise tracking runs
        // before the link is opened.
        clickLink?.let {
            // Track click
            trackClick?.invoke()

            // Open the click link
            externalLinkHandler.invoke(clickLink)
        }
    }

    override fun onVastPrivacyIconDisplayed() {
        trackDisplay?.invoke()
    }
}
