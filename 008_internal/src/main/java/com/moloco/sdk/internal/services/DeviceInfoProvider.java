/*
 * Interface that supplies a full DeviceInfo snapshot plus individual platform, advertising id and
 * limit-ad-tracking values; the id and the tracking flag may be null.
 */
package com.moloco.sdk.internal.services;

import kotlin.ReplaceWith;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides device information.
 */
public interface DeviceInfoProvider {
    @NotNull
    DeviceInfo deviceInfo();

    @NotNull
    String getPlatform();

    @Nullable
    String getAdvertisingId();

    @Nullable
    Boolean getLimitAdTracking();

    /**
     * Deprecated entry returning the same type as deviceInfo, which the replacement hint points
     * callers to.
     */
    @NotNull
    @kotlin.Deprecated(
        message = "Use invoke() instead",
        replaceWith = @ReplaceWith(
        expression = "deviceInfo",
        imports = {}
    )
    )
    DeviceInfo invoke();
}
