/*
 * Builds the default set of bid token signal providers and joins them into one composite that is
 * itself a SignalProvider, so callers see a single provider yielding BidTokenSignals. Each create
 * call constructs new provider instances. It feeds them services from the service locator's SDK,
 * system, config and ads modules and the application context.
 */
package com.moloco.sdk.internal.services.bidtoken.providers;

import com.moloco.sdk.internal.bidsession.BidSessionService;
import com.moloco.sdk.internal.ilrd.IlrdService;
import com.moloco.sdk.internal.services.bidtoken.PrivacySettingsSignalProvider;
import com.moloco.sdk.publisher.privacy.InternalMolocoPrivacySettingsImpl;
import com.moloco.sdk.service_locator.ServiceLocator;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Main interface for collecting signals for the bid token.
 */
public interface SignalProvider extends Provider<BidTokenSignals> {
    // Factory for the default provider configuration
    final class Factory {
        public static final Factory Companion = new Factory();

        // Dependency provider for Ilrd
        public static final IlrdService getIlrdDependency() {
            // Looks up the ILRD service through the ads module's ILRD component on every call;
            // nothing is cached here.
            ServiceLocator.AdsModule adsModule = ServiceLocator.AdsModule.INSTANCE;
            return adsModule.ilrdComponent().ilrdService();
        }

        // Dependency provider for BidSession
        public static final BidSessionService getBidSessionDependency() {
            // Follows the same pattern as the ILRD lookup, fetching the bid session service from
            // the ads module each time it is invoked.
            return ServiceLocator.AdsModule.INSTANCE.bidSessionService();
        }

        @NotNull
        public final SignalProvider create() {
            ClientInfoProvider clientInfoProvider = new ClientInfoProvider();
            ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
            // The privacy provider reads settings through two wrappers built around the
            // application context, the same context later handed to the audio and DBT providers.
            PrivacyProvider privacyProvider = new PrivacyProvider(new PrivacySettingsSignalProvider(new InternalMolocoPrivacySettingsImpl(serviceLocator.context())));
            ServiceLocator.SdkModule sdkModule = ServiceLocator.SdkModule.INSTANCE;
            SdkVersionProvider sdkVersionProvider = new SdkVersionProvider(sdkModule.sdkInfoService());
            AudioProvider audioProvider = new AudioProvider(serviceLocator.context());
            ConfigSignalProvider configSignalProvider = new ConfigSignalProvider(ServiceLocator.ConfigModule.INSTANCE.configService());
            ServiceLocator.SystemModule systemModule = ServiceLocator.SystemModule.INSTANCE;
            BuildInfoProvider buildInfoProvider = new BuildInfoProvider(systemModule.buildInfoService());
            BatteryProvider batteryProvider = new BatteryProvider(sdkModule.batteryService());
            AppInfoProvider appInfoProvider = new AppInfoProvider(systemModule.appInfoService(), systemModule.deviceInfoService());
            PackageInfoProvider packageInfoProvider = new PackageInfoProvider(systemModule.packageInfoService());
            PowerSaveProvider powerSaveProvider = new PowerSaveProvider(systemModule.powerManagerService());
            // Both dependencies are passed as method references, so create itself never calls the
            // ads module; the lookup happens only when the provider invokes the reference.
            IlrdProvider ilrdProvider = new IlrdProvider(Factory::getIlrdDependency);
            BidSessionProvider bidSessionProvider = new BidSessionProvider(Factory::getBidSessionDependency);
            DbtProvider dbtProvider = new DbtProvider(serviceLocator.context(), null, null, 6, null);
            // Thirteen providers are handed to the composite in this fixed list order. Adding a
            // signal means constructing its provider above and appending it here.
            return new CompositeSignalProvider(CollectionsKt.listOf(
                new Provider[]{
                    clientInfoProvider,
                    privacyProvider,
                    sdkVersionProvider,
                    audioProvider,
                    configSignalProvider,
                    buildInfoProvider,
                    batteryProvider,
                    appInfoProvider,
                    packageInfoProvider,
                    powerSaveProvider,
                    ilrdProvider,
                    bidSessionProvider,
                    dbtProvider
                }
            ));
        }
    }

    /**
     * Companion object providing default instance creation.
     *
     * <p>This companion object offers a factory method to create the default SignalProvider
     * configuration with all standard providers.</p>
     */
    @NotNull
    Factory Companion = Factory.Companion;
}
