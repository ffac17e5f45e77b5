/*
 * Builds the crash report pipeline objects from an Android Context. It creates a
 * PendingCrashSender, wired to a repository, a network data source, a network check and a metrics
 * listener, and a CrashReportDelivery scheduler. The two factory properties are volatile and
 * reassignable, so callers obtain instances through them and a replacement applies to later calls
 * on any thread. Each create call builds a fresh repository; the DAO comes from
 * CrashReportDb.getInstance and the HTTP client from the service locator.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.android_context.initApplicationContext
import com.moloco.sdk.internal.error.crash.CrashMetrics
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.CrashReportRepositoryImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashLocalDataSourceImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.network.CrashReportNetworkDataSource
import com.moloco.sdk.internal.error.crash.data.network.SentryDsn
import com.moloco.sdk.internal.services.NetworkStatusService
import com.moloco.sdk.internal.services.PersistedIdService
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorkerImpl
import io.ktor.client.HttpClient
import kotlin.jvm.Volatile

/**
 * Singleton service-locator for the crash report pipeline.
 * [reporterFactory]/[deliveryFactory] can be replaced.
 */
internal object CrashReportDeliveryModule {

    /**
     * Volatile, so a factory swapped on one thread is seen by the next thread that reads it.
     */
    @Volatile
    var reporterFactory: (Context) -> CrashSender = ::createReporter

    @Volatile
    var deliveryFactory: (Context) -> DeliveryScheduler = ::createDelivery

    /**
     * Reads the persisted id anew on each call. createReporter passes it as a lambda, so the id is
     * read when the sender asks for it rather than at construction.
     */
    fun readPersistedId(context: Context): String = PersistedIdService(context).invoke().persistedId()

    /** Create a crash sender with production wiring. */
    fun createReporter(context: Context): PendingCrashSender {
        val repository = createRepository(context)
        val httpClient = createHttpClient(context)
        val sentryDsn = SentryDsn.parse("")?.authHeader()

        return PendingCrashSender(
            repository = repository,
            networkDataSource = CrashReportNetworkDataSource(httpClient, sentryDsn),
            readPersistedId = { readPersistedId(context) },
            networkAvailableCheck = NetworkAvailabilityCheck(
                status = NetworkStatusService(context),
            ),
            transportOrigin = ServiceLocator.CoreModule.transportOrigin(),
            outcomeListener = CrashOutcomeListener(
                recorder = CrashMetrics(MetricsRecorder.withNoMediation()),
            ),
        )
    }

    /** Create the delivery scheduler. */
    fun createDelivery(context: Context): CrashReportDelivery =
        CrashReportDelivery(
            persistentWorker = PersistentWorkerImpl(context),
            repository = createRepository(context),
        )

    /**
     * If the locator cannot supply a client, the application context is initialised and the lookup
     * is retried once. A second failure propagates to the caller.
     */
    private fun createHttpClient(context: Context): HttpClient =
        runCatching {
            ServiceLocator.NetworkModule.httpClient()
        }.getOrElse {
            initApplicationContext(context.applicationContext)
            ServiceLocator.NetworkModule.httpClient()
        }

    /**
     * Makes a new repository and local data source on every call, so the sender and the scheduler
     * each hold their own repository instance.
     */
    private fun createRepository(context: Context): CrashReportRepository =
        CrashReportRepositoryImpl(
            localDataSource = CrashLocalDataSourceImpl(
                dao = CrashReportDb.getInstance(context).crashReportDao(),
            ),
            transportOrigin = ServiceLocator.CoreModule.transportOrigin(),
        )
}
