/*
 * Declares suspending click-through operations for template and static ads; each takes a
 * Continuation and returns an Object, following the coroutine calling convention. DefaultImpls
 * holds static helpers that receive the target handler explicitly. They replace an omitted
 * sendLoad flow with null, as signalled by a bitmask, and then forward to the interface method. A
 * non-null handler argument is rejected.
 */
package com.moloco.sdk.internal.services;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.MutableSharedFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.staticrenderer.model.StaticAdModel;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdClickContext;

/** Executes click-through flow for templated and static ad formats. */
public interface ClickThroughHandler {
    @Nullable
    Object runTemplateAdClickThrough(@NotNull String ctaUrl,
                                     @Nullable MutableSharedFlow<Unit> sendLoad,
                                     @NotNull Continuation<? super Unit> $completion);

    @Nullable
    Object runClickThrough(@NotNull String clickUrl,
                           @NotNull StaticAdModel adm,
                           @NotNull AdClickContext adClickContext,
                           @Nullable MutableSharedFlow<Unit> sendLoad,
                           @NotNull Continuation<? super Unit> $completion);

    /**
     * Each helper takes the receiving handler first, and a mask and a handler argument after the
     * continuation.
     */
    public static final class DefaultImpls {
        @Nullable
        public static Object runTemplateAdClickThrough(
                ClickThroughHandler clickThroughHandler, String clickUrl, MutableSharedFlow sendLoad, Continuation $completion, int $mask, Object $handler) {
            if ($handler == null) {
                // Bit value 2 marks the second parameter, sendLoad, as omitted, so mask 2 passes
                // null onward whatever flow was supplied.
                if (($mask & 2) != 0) {
                    sendLoad = (MutableSharedFlow)null;
                }

                return clickThroughHandler.runTemplateAdClickThrough(clickUrl, sendLoad, $completion);
            }
            // Any non-null handler argument ends here with UnsupportedOperationException and never
            // reaches the interface method.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: runTemplateAdClickThrough");
        }

        @Nullable
        public static Object runClickThrough(
                ClickThroughHandler clickThroughHandler,
                String clickUrl,
                StaticAdModel adm,
                AdClickContext adClickContext,
                MutableSharedFlow sendLoad,
                Continuation $completion,
                int $mask,
                Object $handler
        ) {
            if ($handler == null) {
                // Bit value 8 marks sendLoad, the fourth parameter, as omitted; mask 8 nulls it,
                // while mask 0 forwards the supplied flow unchanged.
                if (($mask & 8) != 0) {
                    sendLoad = (MutableSharedFlow)null;
                }

                return clickThroughHandler.runClickThrough(clickUrl, adm, adClickContext, sendLoad, $completion);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: runClickThrough");
        }
    }
}
