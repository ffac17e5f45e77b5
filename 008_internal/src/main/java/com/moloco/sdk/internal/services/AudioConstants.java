package com.moloco.sdk.internal.services;

import org.jetbrains.annotations.NotNull;

/**
 * Constants used by the audio service.
 */
public final class AudioConstants {
    @NotNull
    public static final String serviceName = "AudioService";
    /**
     * Caps attempts at three; changing it affects every reader of this constant.
     */
    public static final int maxRetries = 3;
}
