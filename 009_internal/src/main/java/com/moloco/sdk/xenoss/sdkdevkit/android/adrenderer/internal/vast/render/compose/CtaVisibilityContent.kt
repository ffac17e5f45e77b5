/*
 * Renders the call-to-action button shown inside an animated-visibility scope, picking what to
 * draw from the ad part held in currentAdPartState. For Companion and Linear parts it wraps
 * VastCTA in a TrackableButton that reports the rendered Button through onButtonRendered. DEC
 * parts, null and any other part emit only an empty group. The click handler runs onCTA and then
 * extraOnClick, and it is kept across recompositions until either callback changes. outerChanged
 * and outerChanged1 are change-flag words from the caller, masked and shifted into the flags
 * passed to TrackableButton and VastCTA.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

/**
 * Content of the CTA button's animated visibility.
 * Shows a tracked CTA button for companion and linear ad parts, nothing otherwise.
 */
internal class CtaVisibilityContent(
    private val onButtonRendered: (Button) -> Unit,
    private val outerChanged: Int,
    private val currentAdPartState: State<AdViewModel.AdPart?>,
    private val imageUri: String?,
    private val text: String,
    private val color: Long,
    private val onCTA: () -> Unit,
    private val extraOnClick: (() -> Unit)?,
    private val outerChanged1: Int,
) : ((AnimatedVisibilityScope, Composer, Int) -> Unit) {
    /**
     * Ties this body to the UI applier, so it may only emit UI nodes; the AnimatedVisibilityScope
     * receiver is accepted but not read.
     */
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(
        `$this$AnimatedVisibility`: AnimatedVisibilityScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Tracing runs only while a trace is active, and each start must be matched by the
        // traceEventEnd at the bottom of this method.
        if (isTraceInProgress()) {
            traceEventStart(
                1639156335,
                `$changed`,
                -1,
                "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultCTAButton.<anonymous>.<anonymous> (VastRenderer.kt:327)"
            )
        }
        // Reading State.value during composition subscribes this body, so a change of ad part
        // recomposes it and it switches branch.
        when (currentAdPartState.value) {
            is AdViewModel.AdPart.Companion -> {
                // Each branch opens a group with its own key so that switching ad part replaces
                // the old branch's content instead of reusing its slots.
                `$composer`.startReplaceableGroup(-1987571844)
                // The flags for TrackableButton are the fixed bits 3120 plus the slice of
                // outerChanged selected by 896 after a right shift of 3.
                TrackableButton(
                    buttonType = ButtonType.CTA,
                    onButtonRendered = onButtonRendered, // Track button type
                    trackedContent = composableLambda(
                        `$composer`,
                        668786503,
                        true,
                        block = { modifier: Modifier, composer: Composer, changed: Int ->
                            var dirty = changed
                            if ((changed and 14) == 0) {
                                // When the caller's flags say nothing about the modifier (no bit
                                // of 14 set), the composer is asked, recording 4 if it changed and
                                // 2 if it did not.
                                dirty = dirty or (if (composer.changed(modifier)) 4 else 2)
                            }
                            if ((dirty and 91) == 18 && composer.skipping) {
                                // Skipping happens only when dirty masked with 91 equals 18, for
                                // example the caller passing 16 and the modifier being unchanged
                                // (2), giving 18; the previous output is then kept as is.
                                composer.skipToGroupEnd()
                            } else {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        668786503,
                                        dirty,
                                        -1,
                                        "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultCTAButton.<anonymous>.<anonymous>.<anonymous> (VastRenderer.kt:340)"
                                    )
                                }
                                // Click handler remembered while onCTA and extraOnClick stay the same.
                                composer.startReplaceableGroup(511388516)
                                // Marks the group that follows as a remember call, for tooling.
                                sourceInformation(composer, "C(remember)P(1,2):Composables.kt#9igjgp")
                                // Uses the non-short-circuit or so that both changed calls run on
                                // every pass and the composer's slots are read in the same order
                                // each time.
                                val invalid = composer.changed(onCTA) or composer.changed(extraOnClick)
                                val remembered = composer.rememberedValue()
                                // The stored lambda is reused only if neither callback changed and
                                // the slot is not Composer.Empty, which it is on the first
                                // composition.
                                val onClick: Any? = if (!invalid && remembered !== Composer.Empty) {
                                    remembered
                                } else {
                                    val value: () -> Unit = {
                                        onCTA()
                                        extraOnClick?.invoke()
                                    }
                                    // Stores the new lambda so later passes with the same
                                    // callbacks get the same instance and VastCTA is not handed a
                                    // new onClick.
                                    composer.updateRememberedValue(value)
                                    value
                                }
                                // Must close the group opened just before the remember block, or
                                // later slots would be misaligned.
                                composer.endReplaceableGroup()
                                // The slot in this group only ever receives the () -> Unit built
                                // above, so the cast holds; VastCTA's flags join the modifier bits
                                // of dirty with three slices of outerChanged1. For example,
                                // outerChanged1 = 1024 gives 0, 128 and 0 for the masks 112, 896
                                // and 7168.
                                @Suppress("UNCHECKED_CAST")
                                VastCTA(
                                    modifier = modifier,
                                    imageUri = imageUri,
                                    text = text,
                                    color = color,
                                    onClick = onClick as () -> Unit,
                                    composer = composer,
                                    `$changed` = (14 and dirty) or (112 and (outerChanged1 shr 9)) or
                                        (896 and (outerChanged1 shr 3)) or (7168 and (outerChanged1 shl 3))
                                )
                                // Closes the trace opened for this inner content, only when one
                                // was started.
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            }
                        }
                    ),
                    composer = `$composer`,
                    `$changed` = 3120 or (896 and (outerChanged shr 3))
                )
                `$composer`.endReplaceableGroup()
            }
            is AdViewModel.AdPart.Linear -> {
                // Same content as the Companion branch, but under different group and lambda keys
                // so the two branches keep separate slots.
                `$composer`.startReplaceableGroup(-1987571250)
                TrackableButton(
                    buttonType = ButtonType.CTA,
                    onButtonRendered = onButtonRendered, // Track button type
                    trackedContent = composableLambda(
                        `$composer`,
                        -2141882576,
                        true,
                        block = { modifier: Modifier, composer: Composer, changed: Int ->
                            var dirty = changed
                            if ((changed and 14) == 0) {
                                // Same modifier check as in the Companion branch: 4 when the
                                // composer sees a change, 2 when it does not.
                                dirty = dirty or (if (composer.changed(modifier)) 4 else 2)
                            }
                            if ((dirty and 91) == 18 && composer.skipping) {
                                // Skips to the end of the group under the same 91/18 test, keeping
                                // the last drawn Linear CTA.
                                composer.skipToGroupEnd()
                            } else {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        -2141882576,
                                        dirty,
                                        -1,
                                        "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultCTAButton.<anonymous>.<anonymous>.<anonymous> (VastRenderer.kt:354)"
                                    )
                                }
                                // Click handler remembered while onCTA and extraOnClick stay the same.
                                composer.startReplaceableGroup(511388516)
                                sourceInformation(composer, "C(remember)P(1,2):Composables.kt#9igjgp")
                                // Both callbacks are compared on every pass, in the same order,
                                // before the stored handler is read.
                                val invalid = composer.changed(onCTA) or composer.changed(extraOnClick)
                                val remembered = composer.rememberedValue()
                                val onClick: Any? = if (!invalid && remembered !== Composer.Empty) {
                                    remembered
                                } else {
                                    val value: () -> Unit = {
                                        onCTA()
                                        extraOnClick?.invoke()
                                    }
                                    // A new handler is stored only on the first composition or
                                    // after onCTA or extraOnClick changed.
                                    composer.updateRememberedValue(value)
                                    value
                                }
                                composer.endReplaceableGroup()
                                // Uses the same cast and the same packing of outerChanged1 as the
                                // Companion branch.
                                @Suppress("UNCHECKED_CAST")
                                VastCTA(
                                    modifier = modifier,
                                    imageUri = imageUri,
                                    text = text,
                                    color = color,
                                    onClick = onClick as () -> Unit,
                                    composer = composer,
                                    `$changed` = (14 and dirty) or (112 and (outerChanged1 shr 9)) or
                                        (896 and (outerChanged1 shr 3)) or (7168 and (outerChanged1 shl 3))
                                )
                                // Paired with the trace start in this Linear lambda.
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            }
                        }
                    ),
                    composer = `$composer`,
                    `$changed` = 3120 or (896 and (outerChanged shr 3))
                )
                // Closes the Linear group opened with its own key.
                `$composer`.endReplaceableGroup()
            }
            is AdViewModel.AdPart.DEC -> {
                // DEC parts show no CTA; the empty group still keeps this branch's slots apart
                // from the others.
                `$composer`.startReplaceableGroup(-1987570658)
                `$composer`.endReplaceableGroup()
            }
            // With no ad part yet, nothing is drawn.
            null -> {
                // An empty group under its own key, so that moving from null to a part starts
                // fresh content.
                `$composer`.startReplaceableGroup(-1987570582)
                `$composer`.endReplaceableGroup()
            }
            else -> {
                // Any other kind of ad part also gets an empty group and no button.
                `$composer`.startReplaceableGroup(-1987570555)
                `$composer`.endReplaceableGroup()
            }
        }
        // Ends the trace opened at the top of invoke, if one was active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
