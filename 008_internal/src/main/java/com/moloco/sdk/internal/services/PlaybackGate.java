package com.moloco.sdk.internal.services;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspends until ready, giving up after a timeout.
 */
public interface PlaybackGate {
    boolean isEnabled();

    boolean isPaused();

    /**
     * Waits at most timeoutMs before giving up; callers must handle the Boolean result.
     */
    @Nullable
    Object awaitReady(long timeoutMs, @NotNull Continuation<? super Boolean> continuation);
}
