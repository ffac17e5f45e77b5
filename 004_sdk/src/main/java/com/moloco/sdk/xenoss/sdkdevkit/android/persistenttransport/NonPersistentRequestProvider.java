/*
 * Supplies one shared NonPersistentRequestImpl, built on first use from the service locator's
 * device info and handed out through the NonPersistentRequest interface.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.annotations.NotNull;

public final class NonPersistentRequestProvider {
    @NotNull
    public static final String nonPersistentRequestName = "NonPersistentRequest";
    // Shared instance, created on first access
    @NotNull
    public static final Lazy instance$delegate = LazyKt.lazy(NonPersistentRequestProvider::createTransport);
    public static final long timeoutMillis = 10000L;

    @NotNull
    public static final NonPersistentRequest getNonPersistentRequest() {
        return getInstance();
    }

    public static final NonPersistentRequestImpl getInstance() {
        // The delegate is typed as raw Lazy, so its value needs this cast back to the
        // implementation type.
        return (NonPersistentRequestImpl) instance$delegate.getValue();
    }

    public static final NonPersistentRequestImpl createTransport() {
        // Device info is read only once, when the lazy value is first built.
        return new NonPersistentRequestImpl(com.moloco.sdk.service_locator.ServiceLocator.DeviceInfoModule.INSTANCE.getDeviceInfo());
    }
}
