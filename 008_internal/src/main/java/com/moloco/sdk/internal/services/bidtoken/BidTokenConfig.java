/*
 * Immutable value holding three bid token settings: a DBT switch, an App Set ID switch and the App
 * Set ID wait limit in milliseconds. The fields are final and set once in the constructor, so
 * changing a setting means building a new instance with copy. equals and hashCode compare all
 * three fields, so two configs with equal settings behave as the same key.
 */
package com.moloco.sdk.internal.services.bidtoken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration for bid token generation.
 *
 * @property dbtEnabled Whether DBT is enabled
 * @property appSetIdEnabled Whether to include App Set ID in signals
 * @property appSetIdTimeoutMs Maximum wait time for App Set ID retrieval (ms)
 */
public final class BidTokenConfig {
    public final boolean dbtEnabled;
    public final boolean appSetIdEnabled;
    public final long appSetIdTimeoutMs;

    public BidTokenConfig(boolean dbtEnabled, boolean appSetIdEnabled, long appSetIdTimeoutMs) {
        this.dbtEnabled = dbtEnabled;
        this.appSetIdEnabled = appSetIdEnabled;
        this.appSetIdTimeoutMs = appSetIdTimeoutMs;
    }

    public final boolean isDbtEnabled() {
        return this.dbtEnabled;
    }

    public final boolean isAppSetIdEnabled() {
        return this.appSetIdEnabled;
    }

    /**
     * Returns the same field as getAppSetIdTimeoutMs; the two getters differ only in name.
     */
    public final long getTimeoutMs() {
        return this.appSetIdTimeoutMs;
    }

    public final boolean getDbtEnabled() {
        return this.dbtEnabled;
    }

    public final boolean getAppSetIdEnabled() {
        return this.appSetIdEnabled;
    }

    public final long getAppSetIdTimeoutMs() {
        return this.appSetIdTimeoutMs;
    }

    @NotNull
    public final BidTokenConfig copy(boolean dbtEnabled, boolean appSetIdEnabled, long appSetIdTimeoutMs) {
        // Takes every field explicitly, with no defaults, and returns a fresh instance while
        // leaving the receiver unchanged.
        return new BidTokenConfig(dbtEnabled, appSetIdEnabled, appSetIdTimeoutMs);
    }

    @Override
    @NotNull
    public String toString() {
        return "BidTokenConfig(dbtEnabled=" + this.dbtEnabled + ", appSetIdEnabled=" + this.appSetIdEnabled + ", appSetIdTimeoutMs=" + this.appSetIdTimeoutMs + ')';
    }

    @Override
    public int hashCode() {
        // Folds the fields in with multiplier 31. For example, true, false, 100 gives 1231*31+1237
        // = 39398, then 39398*31+100 = 1221438.
        int i = Boolean.hashCode(this.dbtEnabled);
        return ((i * 31) + Boolean.hashCode(this.appSetIdEnabled)) * 31 + Long.hashCode(this.appSetIdTimeoutMs);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof BidTokenConfig)) return false;
        BidTokenConfig other = (BidTokenConfig) o;
        return this.dbtEnabled == other.dbtEnabled
            && this.appSetIdEnabled == other.appSetIdEnabled
            && this.appSetIdTimeoutMs == other.appSetIdTimeoutMs;
    }
}
