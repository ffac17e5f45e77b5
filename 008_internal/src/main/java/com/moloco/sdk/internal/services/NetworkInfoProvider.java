/*
 * Interface that supplies a NetworkInfo snapshot, a connected flag, and a nullable RSSI and
 * carrier id.
 */
package com.moloco.sdk.internal.services;

import kotlin.ReplaceWith;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides connectivity details.
 */
public interface NetworkInfoProvider {
    @NotNull
    NetworkInfo networkInfo();

    boolean isConnected();

    @Nullable
    Integer getRssi();

    @Nullable
    Integer getCarrierId();

    /**
     * Deprecated entry returning the same type as networkInfo, which the replacement hint names as
     * its substitute.
     */
    @NotNull
    @kotlin.Deprecated(
        message = "Use networkInfo()",
        replaceWith = @ReplaceWith(
        expression = "networkInfo()",
        imports = {}
    )
    )
    NetworkInfo invoke();
}
