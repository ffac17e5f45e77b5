/*
 * Interface that supplies current ScreenInfo and ScreenOrientation, with invoke kept as a
 * deprecated route to screenInfo.
 */
package com.moloco.sdk.internal.services;

import org.jetbrains.annotations.NotNull;

/**
 * Provides screen geometry and orientation.
 */
public interface ScreenInfoProvider {
    @NotNull
    ScreenInfo screenInfo();

    @NotNull
    ScreenOrientation getOrientation();

    @NotNull
    @kotlin.Deprecated(
        message = "Use screenInfo() instead"
    )
    ScreenInfo invoke();
}
