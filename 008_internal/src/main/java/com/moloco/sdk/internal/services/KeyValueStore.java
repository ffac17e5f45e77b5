package com.moloco.sdk.internal.services;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface for a key-value store that can be used to store and retrieve data.
 */
public interface KeyValueStore {

    /**
     * Returns the value of a preference, or null if the value is not set.
     * @param key The key of the preference to return.
     * @param continuation The continuation of the coroutine.
     * @return The value of the preference, or null if the value is not set.
     */
    @Nullable
    Object getString(@NotNull String key, @NotNull Continuation<? super String> continuation);

    /**
     * Returns the value of a preference, or null if the value is not set.
     * @param key The key of the preference to return.
     * @param continuation The continuation of the coroutine.
     * @return The value of the preference, or null if the value is not set.
     */
    @Nullable
    Object getInt(@NotNull String key, @NotNull Continuation<? super Integer> continuation);

    /**
     * Returns the value of a preference, or null if the value is not set.
     * @param key The key of the preference to return.
     * @param continuation The continuation of the coroutine.
     * @return The value of the preference, or null if the value is not set.
     */
    @Nullable
    Object getFloat(@NotNull String key, @NotNull Continuation<? super Float> continuation);

    /**
     * Returns the value of a preference, or null if the value is not set.
     * @param key The key of the preference to return.
     * @param continuation The continuation of the coroutine.
     * @return The value of the preference, or null if the value is not set.
     */
    @Nullable
    Object getLong(@NotNull String key, @NotNull Continuation<? super Long> continuation);

    /**
     * Returns the value of a preference, or null if the value is not set.
     * @param key The key of the preference to return.
     * @param continuation The continuation of the coroutine.
     * @return The value of the preference, or null if the value is not set.
     */
    @Nullable
    Object getDouble(@NotNull String key, @NotNull Continuation<? super Double> continuation);

    /**
     * Returns the value of a preference, or null if the value is not set.
     * @param key The key of the preference to return.
     * @param continuation The continuation of the coroutine.
     * @return The value of the preference, or null if the value is not set.
     */
    @Nullable
    Object getBoolean(@NotNull String key, @NotNull Continuation<? super Boolean> continuation);

    /**
     * Puts a value into the key-value store.
     * @param key The key of the preference to set.
     * @param value The value to set.
     * @param continuation The continuation of the coroutine.
     */
    @Nullable
    <T> Object put(@NotNull String key, T value, @NotNull Continuation<? super Unit> continuation);

    /**
     * Removes a key-value pair from the key-value store.
     * @param key The key of the preference to remove.
     * @param continuation The continuation of the coroutine.
     */
    @Nullable
    Object remove(@NotNull String key, @NotNull Continuation<? super Unit> continuation);
}
