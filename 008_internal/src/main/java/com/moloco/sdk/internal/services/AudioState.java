package com.moloco.sdk.internal.services;

import org.jetbrains.annotations.NotNull;

/**
 * Snapshot of audio output state.
 */
public interface AudioState {
    boolean isMuted();

    @NotNull
    RingerMode getRingerMode();

    /**
     * Volume is a raw int whose scale is set by the implementation.
     */
    int getVolume();
}
