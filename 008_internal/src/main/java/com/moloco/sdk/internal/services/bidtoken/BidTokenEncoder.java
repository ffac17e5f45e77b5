package com.moloco.sdk.internal.services.bidtoken;

import com.moloco.sdk.BidToken;
import com.moloco.sdk.internal.services.bidtoken.providers.BidTokenSignals;
import com.moloco.sdk.service_locator.ServiceLocator;

import org.jetbrains.annotations.NotNull;

/**
 * Encoder for bid token components and full bid tokens.
 * 
 * <p>This interface defines the contract for encoding signal components into byte arrays
 * and signing them.</p>
 * 
 * <p>It also provides a companion object for creating instances of the encoder.</p>
 */
public interface BidTokenEncoder {
    /**
     * Builds a new encoder on every create call. The app info, device info and time services are
     * looked up from ServiceLocator at that moment.
     */
    final class Factory {
        public static final Factory Companion = new Factory();

        @NotNull
        public final BidTokenEncoder create() {
            ServiceLocator.SystemModule systemModule = ServiceLocator.SystemModule.INSTANCE;
            return new BidTokenEncoderImpl(systemModule.appInfoService(), systemModule.deviceInfoService(), ServiceLocator.SdkModule.INSTANCE.timeProvider());
        }
    }

    @NotNull
    byte[] sign(@NotNull byte[] dataToSign, @NotNull byte[] signingKey);

    @NotNull
    BidToken.ClientBidTokenComponents collectComponents(@NotNull BidTokenSignals signal, @NotNull BidTokenConfig config);

    @NotNull
    BidToken.ClientBidTokenComponents parseComponents(@NotNull byte[] bidTokenComponents);

    @NotNull
    BidToken.ClientBidToken parseBidToken(@NotNull byte[] bidToken);

    /**
     * Alias for the single Factory instance, so callers write BidTokenEncoder.Companion.create().
     */
    @NotNull
    static final Factory Companion = Factory.Companion;
}
