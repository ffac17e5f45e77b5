/*
 * Reports availability and returns nullable AppSetData for a given timestamp.
 */
package com.moloco.sdk.internal.services;

import org.jetbrains.annotations.Nullable;

public interface SnapshotSource {
    boolean isAvailable();

    @Nullable
    AppSetData getSnapshotAt(long timestamp);
}
