package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

/**
 * Class to override the default click actions for the linear, companion, and
 * default end card (DEC) components.
 *
 * @property overrideLinearOnClick Custom action to be triggered on linear component click.
 * @property overrideCompanionOnClick Custom action to be triggered on companion component click.
 * @property overrideDECOnClick Custom action to be triggered on default end card (DEC) component click.
 */
class OverrideVastContainerOnClick(
    val overrideLinearOnClick: (() -> Unit)? = null,
    val overrideCompanionOnClick: (() -> Unit)? = null,
    val overrideDECOnClick: (() -> Unit)? = null,
)
