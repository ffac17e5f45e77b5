/*
 * Captures uncaught throwables as crash reports, stores them locally and hands them to delivery,
 * once reporting has been enabled with an endpoint. enable() reads the advertising id on the io
 * dispatcher and builds device and app metadata. It then registers the delivery providers and
 * publishes a ReportingConfig, and finally persists ANR exits and starts delivery of pending
 * reports. onCrash reads that shared config, skips crashes whose stack shows pipeline classes,
 * saves the report and enqueues it unless configService.isCrashWmDeliveryDisabled() returns true.
 * Two atomic flags keep enabling from running twice and crash handling from re-entering.
 */
package com.moloco.sdk.internal.error.crash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.PowerManager
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.configs.CrashReportingConfig
import com.moloco.sdk.internal.error.crash.anr.AppExitInfoAnrReporter
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.delivery.CrashDelivery
import com.moloco.sdk.internal.error.crash.delivery.CrashDeliveryRegistry
import com.moloco.sdk.internal.error.crash.delivery.SendPendingUseCase
import com.moloco.sdk.internal.error.crash.model.ReportMetadata
import com.moloco.sdk.internal.scheduling.dispatchers
import com.moloco.sdk.internal.services.AdDataResult
import com.moloco.sdk.internal.services.AdDataService
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.config.ConfigService
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Takes nowMillis and ioDispatcher as parameters so time and threading can be swapped in; when
 * anrReporter is null, no ANR scan runs.
 */
internal class CrashReportingService(
    private val appContext: Context,
    private val reportBuilder: CrashReportFactory,
    private val crashRepository: CrashReportRepository,
    private val crashDelivery: CrashDelivery,
    private val sendPendingUseCase: SendPendingUseCase,
    private val configService: ConfigService,
    private val appInfoService: AppInfoService,
    private val deviceInfoService: DeviceInfoService,
    private val screenInfoService: ScreenInfoService,
    private val adDataService: AdDataService,
    private val metrics: CrashMetricsReporter,
    private val ioDispatcher: CoroutineContext = dispatchers().io,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val proguardUuid: String = "",
    private val anrReporter: AppExitInfoAnrReporter? = null,
) : CrashReporter {

    // Set on the first enable() that passes the config checks and cleared only on failure, so
    // after a successful enable every later call returns at once.
    private val enableInProgress = AtomicBoolean(false)
    // Taken for the whole of onCrash; a crash that arrives while another is being handled, on any
    // thread or from inside the handler, is dropped rather than queued.
    private val crashHandlingInProgress = AtomicBoolean(false)

    // Volatile so a crashing thread sees the config published by enable(); null means reporting is
    // not enabled, and the object is replaced whole, never mutated.
    @Volatile
    private var reportingConfig: ReportingConfig? = null

    class ReportingConfig(
        val reportingUrl: String,
        val baseMetadata: ReportMetadata,
    )

    // Disabled or blank-endpoint configs return before the flag is taken, so a later call with a
    // usable config can still enable.
    override suspend fun enable(config: CrashReportingConfig) {
        if (!config.isEnabled) return
        if (config.endpointUrl.isBlank()) return
        if (!enableInProgress.compareAndSet(false, true)) return

        try {
            // Any result other than AdDataResult.Success yields a null gaid, and the metadata is
            // built with gaid = null.
            val gaid = withContext(ioDispatcher) {
                (adDataService.getAdData() as? AdDataResult.Success)?.advertisingId
            }

            val metadata = buildMetadata(gaid)

            // The returned instance is discarded; the call only forces the database singleton to
            // be obtained before crashes need it.
            CrashReportDb.getInstance(appContext)

            // Hand the delivery components to the registry
            CrashDeliveryRegistry.setSendPendingUseCaseProvider { sendPendingUseCase }
            CrashDeliveryRegistry.setDeliveryProvider { crashDelivery }

            // Published only after both registry providers are set, so once onCrash sees a config
            // the registry already has them.
            reportingConfig = ReportingConfig(
                reportingUrl = config.endpointUrl,
                baseMetadata = metadata,
            )
            metrics.recordEnableResult(success = true)
            MolocoLogger.info(TAG, "Crash reporting enabled — endpoint=${config.endpointUrl}")
            // Runs after reportingConfig is set because persistAnrReports reads baseMetadata from
            // it and returns early on null; both scans catch their own errors.
            persistAnrReports(config.endpointUrl)
            scanPendingCrashReports()
        } catch (t: Throwable) {
            metrics.recordEnableResult(success = false)
            MolocoLogger.error(TAG, "Crash reporting enable failed", t)
            // Allow retry on failure
            enableInProgress.set(false)
        }
    }

    override fun getEndpointUrl(): String? = reportingConfig?.reportingUrl

    // No-op for a blank url or before enable(); metadata is kept, and because each saved row
    // stores its own endpoint, only reports saved afterwards use the new url.
    override fun overrideEndpoint(url: String) {
        if (url.isBlank()) return
        val current = reportingConfig ?: return
        reportingConfig = ReportingConfig(reportingUrl = url, baseMetadata = current.baseMetadata)
        MolocoLogger.info(TAG, "Crash reporting endpoint overridden — endpoint=$url")
    }

    override fun onCrash(throwable: Throwable) {
        // A nested crash raised while this handler runs returns here, which stops the handler from
        // recursing into itself.
        if (!crashHandlingInProgress.compareAndSet(false, true)) {
            return
        }

        try {
            val config = reportingConfig
            if (config == null) {
                MolocoLogger.debug(TAG, "onCrash ignored — reporting not enabled")
                return
            }

            // Checked before any metric or report work so a fault in the pipeline cannot loop back
            // into it.
            if (isSelfCrash(throwable)) {
                MolocoLogger.debug(TAG, "onCrash ignored — crash originates in the crash pipeline (self-crash guard)")
                return
            }

            metrics.recordCrash()

            // The thread that calls onCrash is recorded as the crashing thread.
            val crashingThread = Thread.currentThread()
            val report = reportBuilder.create(
                throwable = throwable,
                thread = crashingThread,
                baseMetadata = config.baseMetadata,
                crashTimestampMs = nowMillis(),
            )

            // nowMillis() is called again, so the stored timestamp can be a few milliseconds after
            // crashTimestampMs.
            val rowId = crashRepository.save(
                report = report,
                traceType = config.baseMetadata.traceType,
                endpointUrl = config.reportingUrl,
                timestampMs = nowMillis(),
            )

            // A null rowId means the report was not stored; nothing is enqueued and only a warning
            // is logged.
            if (rowId != null) {
                val wmDelivered = !configService.isCrashWmDeliveryDisabled()
                MolocoLogger.info(
                    TAG,
                    "Moloco crash captured — eventId=${report.eventId}, rowId=$rowId, endpoint=${config.reportingUrl}, wmEnqueue=$wmDelivered",
                )
                // When delivery is disabled the row stays stored, and scanPendingCrashReports
                // sends it through sendPendingUseCase at the next enable.
                if (wmDelivered) {
                    crashDelivery.enqueue(rowId, report.eventId)
                }
            } else {
                MolocoLogger.warn(TAG, "Moloco crash captured but not persisted (eventId=${report.eventId})")
            }
        } catch (t: Throwable) {
            metrics.recordFailure("on_crash")
            MolocoLogger.error(TAG, "Crash reporting failed", t)
        } finally {
            // Runs on every exit path, early returns included, so the next crash can be handled.
            crashHandlingInProgress.set(false)
        }
    }

    // Each ANR report that scanAndReport persists is enqueued through the callback under the same
    // delivery switch as onCrash; failures are logged and counted as "anr_scan".
    private fun persistAnrReports(reportingUrl: String) {
        val reporter = anrReporter ?: return
        try {
            val baseMetadata = reportingConfig?.baseMetadata ?: return
            val count = reporter.scanAndReport(
                baseMetadata = baseMetadata,
                endpointUrl = reportingUrl,
                onReportPersisted = { rowId, eventId ->
                    if (!configService.isCrashWmDeliveryDisabled()) {
                        crashDelivery.enqueue(rowId, eventId)
                    }
                },
            )
            if (count > 0) {
                MolocoLogger.info(TAG, "Persisted $count ANR report(s) from ApplicationExitInfo")
            }
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "ANR scan failed", t)
            metrics.recordFailure("anr_scan")
        }
    }

    // Picks one path: enqueue pending rows through crashDelivery, or, when that delivery is
    // disabled, send them directly with trigger "app_start_scan".
    private suspend fun scanPendingCrashReports() {
        // Skip uploading pending crash reports when the config disables it.
        if (configService.isCrashInitScanDeliveryDisabled()) return
        try {
            if (!configService.isCrashWmDeliveryDisabled()) {
                crashDelivery.enqueuePending()
            } else {
                sendPendingUseCase.execute(trigger = "app_start_scan")
            }
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "Pending crash report scan failed", t)
            metrics.recordFailure("pending_scan")
        }
    }

    // Walks the cause chain (bounded, cycle-safe) looking for frames from the crash pipeline itself.
    private fun isSelfCrash(throwable: Throwable): Boolean {
        // Identity set, so distinct throwables that compare equal are still each visited, and a
        // cause cycle ends when add() returns false; for A caused by B caused by A, A and B are
        // checked, then the loop stops.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        var depth = 0
        // At most MAX_CAUSE_CHAIN_DEPTH throwables are scanned, so a cause at depth 21 is never
        // checked.
        while (current != null && depth < MAX_CAUSE_CHAIN_DEPTH && visited.add(current)) {
            for (element in current.stackTrace) {
                if (SdkPackageFilter.isCrashClass(element.className)) return true
            }
            current = current.cause
            depth++
        }
        return false
    }

    // Collects app, device, screen and runtime values once at enable time; every report reuses
    // this metadata, so values that change later, such as locale or power-save mode, stay as they
    // were then.
    private fun buildMetadata(gaid: String?): ReportMetadata {
        val appInfo = appInfoService()
        val deviceInfo = deviceInfoService.getDeviceInfo()
        val screenInfo = screenInfoService.getScreenInfo()

        return ReportMetadata(
            sdkVersion = "4.13.0",
            proguardUuid = proguardUuid,
            bundleId = appInfo.bundleId,
            bundleVersion = appInfo.bundleVersion,
            osVersion = appInfo.osVersion,
            deviceModel = appInfo.deviceModel,
            environment = if (isDebugBuild()) ENV_DEBUG else ENV_RELEASE,
            manufacturer = deviceInfo.manufacturer,
            deviceName = deviceInfo.deviceName,
            deviceArchitecture = Build.SUPPORTED_ABIS?.firstOrNull() ?: "",
            locale = Locale.getDefault().toString(),
            screenWidthPx = screenInfo.screenWidthPx,
            screenHeightPx = screenInfo.screenHeightPx,
            emulator = isEmulator(),
            carrier = deviceInfo.carrier,
            build = Build.DISPLAY ?: "",
            webViewVersion = deviceInfo.webViewVersion,
            jvmVersion = System.getProperty("java.vm.version"),
            gaid = gaid,
            placementId = null,
            country = Locale.getDefault().country,
            lowPowerMode = isPowerSaveMode().toString(),
            pid = android.os.Process.myPid().toString(),
        )
    }

    // Reads the host app's debuggable flag, which decides between ENV_DEBUG and ENV_RELEASE.
    private fun isDebugBuild(): Boolean =
        (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // Any exception, or a missing PowerManager, yields false.
    private fun isPowerSaveMode(): Boolean = runCatching {
        (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode ?: false
    }.getOrDefault(false)

    // Substring matching on build fields; a null field counts as no match because of the == true
    // comparison.
    private fun isEmulator(): Boolean =
        Build.FINGERPRINT?.contains("generic") == true ||
            Build.FINGERPRINT?.contains("emulator") == true ||
            Build.MODEL?.contains("Emulator") == true ||
            Build.MODEL?.contains("sdk_gphone") == true ||
            Build.HARDWARE?.contains("ranchu") == true ||
            Build.HARDWARE?.contains("goldfish") == true

    private companion object {
        private const val TAG = "CrashReportingService"
        private const val ENV_DEBUG = "debug"
        private const val ENV_RELEASE = "release"
        private const val MAX_CAUSE_CHAIN_DEPTH = 20
    }
}
