/*
 * Declares the bid token generation contract and a factory that wires the default implementation.
 * The factory takes the shared bid token cache and time provider from the SDK module and builds
 * new encoder, encryption and signal provider instances.
 */
package com.moloco.sdk.internal.services.bidtoken;

import com.moloco.sdk.acm.recorder.MetricsRecorder;
import com.moloco.sdk.internal.services.bidtoken.providers.SignalProvider;
import com.moloco.sdk.internal.services.encryption.EncryptionService;
import com.moloco.sdk.service_locator.ServiceLocator;

import kotlin.Result;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for generating bid tokens.
 *
 * Implementations of this interface are responsible for collecting necessary signals, signing the token,
 * and encoding it.
 */
public interface BidTokenGenerator {
    final class Factory {
        public static final Factory Companion = new Factory();

        @NotNull
        public final BidTokenGenerator create() {
            ServiceLocator.SdkModule deps = ServiceLocator.SdkModule.INSTANCE;
            return new BidTokenGeneratorImpl(
                deps.bidTokenCache(),
                BidTokenEncoder.Companion.create(),
                EncryptionService.Companion.create(),
                SignalProvider.Companion.create(),
                deps.timeProvider()
            );
        }
    }

    /**
     * Uses the Kotlin coroutine calling convention: the caller passes a Continuation, and the
     * outcome arrives as a Result<String> holding either the token string or a failure. The Object
     * return is either that result or the suspension marker.
     */
    @Nullable
    Object generate(
            @NotNull MetricsRecorder metricsRecorder,
            @NotNull String advertiserBundle,
            @NotNull BidTokenConfig config,
            @NotNull Continuation<? super Result<String>> continuation
    );

    @NotNull
    static final Factory Companion = Factory.Companion;
}
