package com.moloco.sdk.internal.services.bidtoken.providers;

import org.jetbrains.annotations.NotNull;

/**
 * A generic interface defining the contract for signal providers.
 *
 * <p>This interface defines a contract for signal providers that gather specific
 * data needed for bid token generation.</p>
 *
 * @param <T> the type of signal value this provider produces
 * @property key a key identifying this provider
 * @property isReady indicates whether the provider has its data available
 * @method get returns the collected signal data of type T
 * @method prepare triggers any work needed to gather data
 */
public interface Provider<T> {
    @NotNull
    String getKey();

    boolean isReady();

    /**
     * T carries no nullability annotation, so each implementation decides whether get may return
     * null.
     */
    T get();

    void prepare();
}
