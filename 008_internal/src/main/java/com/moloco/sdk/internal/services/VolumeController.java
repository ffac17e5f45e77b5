/*
 * Exposes a maximum volume, the current volume and a muted flag.
 */
package com.moloco.sdk.internal.services;

public interface VolumeController {
    int getMaxVolume();

    int getVolume();

    boolean isVolumeMuted();
}
