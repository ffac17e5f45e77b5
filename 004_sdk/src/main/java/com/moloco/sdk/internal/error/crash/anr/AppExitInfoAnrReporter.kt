/*
 * Finds ANRs in the platform's record of past process exits and turns each one whose blocked app
 * thread runs SDK code into a crash report saved through the repository. scanAndReport is the
 * entry point. persistAnrs picks exits newer than the stored watermark, builds their reports with
 * buildAnrReport and toStackTrace, and moves the watermark forward. The watermark is read once at
 * the start of a scan and written once at the end, which keeps exits from being reported twice
 * across scans. lastStatus holds the result of the latest scan, and the tunables lambda is called
 * at each use.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashMetricsReporter
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.SdkPackageFilter
import com.moloco.sdk.internal.error.crash.anr.AnrTraceParser.AnrThread
import com.moloco.sdk.internal.error.crash.anr.ApplicationExitInfoSource.ExitInfoRecord
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.model.AppInfo
import com.moloco.sdk.internal.error.crash.model.Breadcrumb
import com.moloco.sdk.internal.error.crash.model.Breadcrumbs
import com.moloco.sdk.internal.error.crash.model.BuildInfo
import com.moloco.sdk.internal.error.crash.model.CrashEvent
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.DeviceInfo
import com.moloco.sdk.internal.error.crash.model.ExceptionChain
import com.moloco.sdk.internal.error.crash.model.ExceptionInfo
import com.moloco.sdk.internal.error.crash.model.ExceptionMechanism
import com.moloco.sdk.internal.error.crash.model.OsInfo
import com.moloco.sdk.internal.error.crash.model.ReportMeta
import com.moloco.sdk.internal.error.crash.model.ReportMessage
import com.moloco.sdk.internal.error.crash.model.ReportMetadata
import com.moloco.sdk.internal.error.crash.model.Sdk
import com.moloco.sdk.internal.error.crash.model.StackFrame
import com.moloco.sdk.internal.error.crash.model.StackTrace
import com.moloco.sdk.internal.error.crash.model.ThreadEntry
import com.moloco.sdk.internal.error.crash.model.ThreadList

internal class AppExitInfoAnrReporter(
    private val exitInfoSource: ApplicationExitInfoSource,
    private val watermarkStore: WatermarkStore,
    private val traceParser: AnrTraceParser,
    private val repository: CrashReportRepository,
    private val metrics: CrashMetricsReporter,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.DEFAULT },
) {
    // Volatile so that a status written by the scanning thread can be seen by other threads. After
    // each scan it holds "found=N persisted=M" or "failed: " plus the exception class name; it is
    // null before the first scan.
    @Volatile
    var lastStatus: String? = null
        private set

    // Returns how many reports this scan saved. A throwable from the scan is logged, counted as an
    // internal error and turned into 0 rather than passed on; a throw before persistAnrs writes
    // the watermark leaves the stored one unchanged.
    fun scanAndReport(
        metadata: ReportMetadata,
        reportingUrl: String,
        onPersisted: (Long, String) -> Unit = { _, _ -> },
    ): Int =
        try {
            persistAnrs(metadata, reportingUrl, onPersisted)
        } catch (e: Throwable) {
            MolocoLogger.error(TAG, "ANR scan failed", e)
            lastStatus = "failed: ${e.javaClass.simpleName}"
            metrics.recordInternalError("anr_reporter")
            0
        }

    private fun persistAnrs(
        metadata: ReportMetadata,
        reportingUrl: String,
        onPersisted: (Long, String) -> Unit,
    ): Int {
        val now = nowMillis()
        var currentWatermark = watermarkStore.read()
        // Keeps only ANR exits newer than the watermark and within the last 90 days, sorted oldest
        // first, so the watermark only moves forward as the loop walks them. MAX_EXIT_INFO_RECORDS
        // (16) is passed to the source as the limit.
        val candidates = exitInfoSource.records(MAX_EXIT_INFO_RECORDS)
            .asSequence()
            .filter { it.reason == REASON_ANR }
            .filter { it.timestamp > currentWatermark }
            .filter { it.timestamp > now - REPORT_WINDOW_MS }
            .sortedBy { it.timestamp }
            .toList()

        // When nothing new is found, the stored watermark is not rewritten.
        if (candidates.isEmpty()) {
            lastStatus = "found=0 persisted=0"
            return 0
        }

        var persisted = 0

        for (exit in candidates) {
            val report = runCatching { buildAnrReport(exit, metadata) }.getOrNull()

            // Exits that yield no report, or whose trace fails to read or parse, are marked as seen
            // so later scans do not parse them again.
            if (report == null) {
                currentWatermark = exit.timestamp
                continue
            }

            // Counted for every ANR that yields a report, including those the per-scan cap below
            // drops.
            metrics.recordAnrDetected()

            // Once the cap is reached, later ANRs are skipped but still marked as seen, so they
            // are never reported. Example: seven reportable ANRs with maxAnrsPerScan 5 save the
            // first five and skip two, leaving the watermark at the seventh.
            if (persisted >= tunables().maxAnrsPerScan) {
                currentWatermark = exit.timestamp
                continue
            }

            // If a save fails or throws, the loop stops with the watermark at the last success. The
            // failed exit and all later ones are retried on the next scan.
            val reportDbId = runCatching { repository.save(report, metadata.appVersion, reportingUrl, now) }.getOrNull()
                ?: break
            // Called only after a successful save, with the repository's row id and the report's
            // own id.
            onPersisted(reportDbId, report.reportId)
            persisted++
            currentWatermark = exit.timestamp
        }

        // Written even when the loop broke early, so exits handled before the failed save stay
        // marked as seen.
        watermarkStore.write(currentWatermark)
        lastStatus = "found=${candidates.size} persisted=$persisted"
        return persisted
    }

    private fun buildAnrReport(
        exit: ExitInfoRecord,
        metadata: ReportMetadata,
    ): CrashReport? {
        // Reads the whole trace as UTF-8 and closes the stream. An exit without a trace stream
        // yields no report.
        val traceText = exit.traceStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return null
        val threads = traceParser.parse(traceText)
        val appThread = traceParser.findAppThread(threads) ?: return null

        // Only ANRs whose blocked thread runs SDK code are reported.
        if (appThread.frames.none { SdkPackageFilter.isMolocoClass(it.className) }) {
            return null
        }

        // The exit time serves as both the begin and the end of the crash window in sdkData.
        val timestampIso = Sdk.formatTimestamp(exit.timestamp)
        val failedCallId = Sdk.generateId()

        val exception = ExceptionChain(
            exceptions = listOf(
                ExceptionInfo(
                    type = ANR_TYPE,
                    value = exit.description ?: ANR_TITLE_DEFAULT,
                    timestamp = appThread.timestamp,
                    mechanism = ExceptionMechanism(type = "AppExitInfo", handled = false),
                    stacktrace = appThread.toStackTrace(),
                )
            )
        )

        // Threads are compared by identity, so only the chosen app thread object is left out;
        // threads with no frames are dropped.
        val otherThreads = threads
            .filter { it !== appThread && it.frames.isNotEmpty() }
        // The app thread always comes first, so the cap never cuts it, but it does count toward
        // the cap. With 60 other threads and maxThreadsPerAnr 40, the app thread and 39 others are
        // kept. Only the first entry is marked as crashed.
        val threadEntries = (listOf(appThread) + otherThreads)
            .take(tunables().maxThreadsPerAnr)
            .map { thread ->
                ThreadEntry(
                    timestamp = thread.timestamp,
                    crashed = thread === appThread,
                    name = thread.name,
                    stacktrace = thread.toStackTrace(),
                )
            }

        // Null or blank breadcrumb text gives no breadcrumbs section.
        val breadcrumb = metadata.breadcrumbText?.takeIf { it.isNotBlank() }?.let {
            Breadcrumbs(listOf(Breadcrumb(message = it)))
        }

        // eventId reuses the generated failedCallId, and timestamp turns the exit's milliseconds
        // into whole seconds, so 12,345 ms becomes 12.
        return CrashReport(
            eventId = failedCallId,
            timestamp = exit.timestamp / 1000,
            level = null,
            release = null,
            dist = null,
            message = metadata.reportTitle,
            reportTitle = ReportMessage(
                formatted = null,
                message = metadata.reportTitle,
            ),
            context = null,
            exception = exception,
            threads = ThreadList(values = threadEntries),
            breadcrumbs = breadcrumb,
            appEventData = CrashEvent(
                app = AppInfo(
                    bundleID = metadata.bundleId,
                    appName = metadata.appName,
                    appVersion = metadata.appVersion,
                    appBuild = metadata.appBuild,
                    appInstallID = metadata.appInstallId,
                ),
                device = DeviceInfo(
                    deviceModel = metadata.deviceModel,
                    deviceMake = metadata.deviceManufacturer,
                    cpuArchitecture = metadata.deviceArchitecture,
                    deviceMemory = metadata.deviceMemory,
                    totalStorage = metadata.totalStorage,
                    freeStorage = metadata.freeStorage,
                    isSimulator = metadata.isSimulator,
                ),
                os = OsInfo(
                    osBuild = null,
                    osVersion = metadata.osVersion,
                    osName = metadata.osName,
                    osApiLevel = metadata.osApiLevel,
                ),
                report = ReportMeta(
                    eventType = null,
                    timestamp = metadata.reportTimestamp,
                ),
                build = BuildInfo(
                    releaseVersion = Sdk.generateId(),
                    outletID = Sdk.generateId().take(16),
                ),
            ),
            rawData = linkedMapOf(
                "platform" to "android",
                "OS" to "Android ${metadata.osVersion}",
                "App" to metadata.appName,
                "AppVersion" to metadata.appVersion,
                "BundleID" to metadata.bundleId,
                "appVersionMismatch" to "false",
            ),
            sdkData = buildMap {
                // idfa is added whenever it is non-null, even if blank, while idfv must also be
                // non-blank.
                metadata.idfa?.let { put("idfa", it) }
                metadata.idfv?.takeIf { it.isNotBlank() }?.let { put("idfv", it) }
                put("regionFormat", metadata.regionFormat)
                put("lowPowerModeEnabled", metadata.lowPowerModeEnabled)
                put("pid", metadata.pid)
                put(CRASH_WINDOW_BEGIN_KEY, timestampIso)
                put(CRASH_WINDOW_END_KEY, timestampIso)
                // The value is "true" only when the exit's importance is IMPORTANCE_FOREGROUND
                // (100) or lower, the more important end of Android's scale. A foreground
                // service's 125 gives "false".
                put(ANR_FOREGROUND_KEY, (exit.importance <= FOREGROUND_IMPORTANCE_MAX).toString())
            },
        )
    }

    // Reverses the parsed frame order and then keeps the last maxFramesPerStack entries, which are
    // the first frames as parsed. For example, 300 frames f0..f299 with a cap of 250 give f249
    // down to f0. isMolocoFrame flags each SDK frame.
    private fun AnrThread.toStackTrace(): StackTrace = StackTrace(
        frames = frames.map { frame ->
            StackFrame(
                lineNumber = frame.lineNumber,
                className = frame.className,
                methodName = frame.methodName,
                fileName = frame.fileName,
                colNumber = null,
                isMolocoFrame = SdkPackageFilter.isMolocoClass(frame.className),
            )
        }.asReversed().takeLast(tunables().maxFramesPerStack)
    )

    companion object {
        private const val TAG = "AppExitInfoAnrReporter"

        private const val REASON_ANR = ApplicationExitInfo.REASON_ANR
        private const val FOREGROUND_IMPORTANCE_MAX = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        private const val MAX_EXIT_INFO_RECORDS = 16
        // 90 days in milliseconds, 7,776,000,000. Exits older than this are never candidates.
        private const val REPORT_WINDOW_MS = 90L * 24L * 60L * 60L * 1000L

        internal const val DEFAULT_RETRY_LIMIT = 5
        internal const val DEFAULT_STACK_LIMIT = 40
        internal const val DEFAULT_FRAME_LIMIT = 16

        private const val ANR_TYPE = "ApplicationNotResponding"
        private const val ANR_TITLE_DEFAULT = "Application Not Responding"

        private const val CRASH_WINDOW_BEGIN_KEY = "crashWindowBegin"
        private const val CRASH_WINDOW_END_KEY = "crashWindowEnd"
        private const val ANR_FOREGROUND_KEY = "anrForeground"
    }
}
