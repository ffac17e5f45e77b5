package com.moloco.sdk.internal.error.crash.anr

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashMetrics
import com.moloco.sdk.internal.error.crash.CrashTunables
import com.moloco.sdk.internal.error.crash.ErrorLabels
import com.moloco.sdk.internal.error.crash.FrameClassifier
import com.moloco.sdk.internal.error.crash.anr.ThreadDumpParser.DumpThread
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.InsertResult
import com.moloco.sdk.internal.error.crash.model.AppInfo
import com.moloco.sdk.internal.error.crash.model.ContextEntry
import com.moloco.sdk.internal.error.crash.model.Contexts
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.error.crash.model.CrashPayloadEncoder
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReport3
import com.moloco.sdk.internal.error.crash.model.DeviceInfo
import com.moloco.sdk.internal.error.crash.model.ExceptionValues
import com.moloco.sdk.internal.error.crash.model.Mechanism
import com.moloco.sdk.internal.error.crash.model.OsInfo
import com.moloco.sdk.internal.error.crash.model.SdkInfo
import com.moloco.sdk.internal.error.crash.model.SentryException
import com.moloco.sdk.internal.error.crash.model.StackFrame
import com.moloco.sdk.internal.error.crash.model.Stacktrace
import com.moloco.sdk.internal.error.crash.model.ThreadEntry
import com.moloco.sdk.internal.error.crash.model.Threads
import com.moloco.sdk.internal.error.crash.model.TraceContext
import com.moloco.sdk.internal.error.crash.model.UserInfo

/*
 * ANR reporter driven by the OS's historical process-exit records.
 *
 * Each new ANR record is parsed from the trace the OS kept for it. When the main thread
 * qualifies, the ANR is turned into a Sentry-shaped report (one exception carrying the main
 * thread's stack, plus a capped set of supporting threads) and persisted to the repository.
 * A watermark keeps records that were already handled from being scanned again.
 */
internal class AppExitInfoAnrReporter(
    /* Boundary to the OS's historical exit records. */
    private val exitInfoSource: ExitInfoSource,
    /* Durable dedupe for already-handled ANR records. */
    private val watermarkStore: WatermarkStore,
    /* Parses the ANR trace into threads. */
    private val traceParser: ThreadDumpParser,
    /* Durable queue that persists each report. */
    private val repository: CrashReportRepository,
    /* Metric sink for the reporter's counters. */
    private val metrics: CrashMetrics,
    /* Wall clock used for the age guard and the persist time. */
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    /* Caps that bound payload size and read work. */
    private val tunables: () -> CrashTunables = { CrashTunables.defaults },
) {
    /** One-line summary of the most recent scan. */
    @Volatile
    var lastSummary: String? = null
        private set

    /* Scans the OS ANR history and persists a report for each new ANR that qualifies.
     * Returns the number of persisted reports; any failure is logged and yields 0.
     */
    fun reportAnrs(
        metadata: CrashMetadata,
        reportingUrl: String,
        /** Fired per persisted report with the row id and the event id. */
        onPersisted: (rowId: Long, eventId: String) -> Unit = { _, _ -> },
    ): Int {
        // A throw after some reports were persisted still returns 0, but the watermark already
        // covers those records, so they are not scanned again.
        return try {
            scanAndPersist(metadata, reportingUrl, onPersisted)
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "ANR scan failed", t)
            lastSummary = "failed: ${t.javaClass.simpleName}"
            metrics.increment("anr_reporter")
            0
        }
    }

    /* The whole scan lives here so a failure is one try/catch boundary. Records are handled
     * oldest first and the watermark advances past each handled record, including ones whose
     * trace was unreadable or that produced no report. An Error while reading a trace advances
     * past that record and stops the scan; a repository result that stops the scan leaves the
     * record unhandled.
     */
    private fun scanAndPersist(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (Long, String) -> Unit,
    ): Int {
        // Read once per scan, so the age guard and every enqueue in this scan use the same time.
        val now = nowMillis()
        val watermark = watermarkStore.getWatermarkMs()
        // The fetch limit applies before filtering, so only ANRs among the 16 most recent exits of
        // any reason are seen. A record whose timestamp equals the watermark is skipped. The age
        // guard is strict, so a record exactly 90 days old is dropped.
        val anrs = exitInfoSource.recentExitInfos(EXIT_INFO_FETCH_LIMIT)
            .asSequence()
            .filter { it.reason == REASON_ANR }
            .filter { it.timestampMs > watermark }
            .filter { it.timestampMs > now - MAX_EXIT_AGE_MS }
            .toList()
            .sortedWith(ByTimestampComparator())

        if (anrs.isEmpty()) {
            lastSummary = "found=0 persisted=0"
            return 0
        }

        var persisted = 0
        // Because records are sorted ascending, each watermark write is at least the previous one.
        for (anr in anrs) {                                   // oldest first
            val report = try {
                buildReport(anr, metadata)
            } catch (t: Error) {                              // advance past this record and stop the scan
                MolocoLogger.error(TAG, "ANR scan stopped", t)
                metrics.increment(METRIC_ANR_TRACE_ERROR)
                watermarkStore.setWatermarkMs(anr.timestampMs)
                break
            } catch (t: Exception) {                          // unreadable trace: counted and skipped
                MolocoLogger.error(TAG, "ANR trace unreadable", t)
                metrics.increment(METRIC_ANR_TRACE)
                null
            }
            if (report != null) {
                metrics.recordFound()
                // Past the cap, reports are still counted as found and the watermark still
                // advances, so they are dropped for good rather than deferred.
                if (persisted < tunables().maxPersistedReports()) {
                    when (val res = repository.enqueue(report, metadata.appVersion(), reportingUrl, now)) {
                        is InsertResult.Inserted -> {
                            onPersisted(res.rowId, report.eventId())
                            persisted++
                        }
                        // A record that failed to insert still advances the watermark below and is
                        // not retried.
                        InsertResult.Failed -> metrics.increment(METRIC_ANR_TOO_LARGE)
                        // This breaks out of the loop before the watermark write, so this record
                        // and all later ones are scanned again next time.
                        InsertResult.Ignored -> break
                    }
                }
            }
            // This is reached for null reports too: a missing stream, a parse with no result, or
            // an unqualified main thread all mark the record handled.
            watermarkStore.setWatermarkMs(anr.timestampMs)
        }
        lastSummary = "found=${anrs.size} persisted=$persisted"
        return persisted
    }

    /* Builds one ANR report from one historical ANR entry's trace, or null when its stream
     * is gone, nothing was parsed, or the main thread is missing or does not qualify.
     */
    private fun buildReport(anr: ExitInfoSource.Entry, meta: CrashMetadata): CrashReport? {
        // The trace opens only for records that passed every filter.
        val stream = anr.openTraceStream() ?: return null
        // The thread and frame caps bound how much of the trace is kept in memory.
        val threadSet = stream.reader(Charsets.UTF_8).buffered().use { reader ->
            traceParser.parseReader(
                reader = reader,
                maxThreads = tunables().maxThreads() - 1,
                maxFrames = tunables().maxFramesPerThread(),
                isMolocoFrame = FrameClassifier::isMolocoFrame,
                onTraceTruncated = { t ->
                    MolocoLogger.warn(TAG, "ANR trace truncated \u2014 reporting the threads read so far", t)
                    metrics.increment(METRIC_ANR_TRACE)
                },
            )
        } ?: return null

        // The exception carries the main thread's stack.
        val stalledThread = traceParser.findMainThread(threadSet) ?: return null
        if (!stalledThread.hasMatchingFrame) return null       // only report when the main thread has a matched frame

        val eventId = CrashPayloadEncoder.newEventId()
        val timestamp = CrashPayloadEncoder.formatTimestamp(anr.timestampMs)
        // Built once so the exception and the crashed thread entry share the same frames.
        val stacktrace = stalledThread.toStacktrace()
        val exceptionValues = ExceptionValues(
            listOf(
                SentryException(
                    type = ANR_EXCEPTION_TYPE,
                    value = ErrorLabels.label(anr.description ?: ANR_EXCEPTION_VALUE),
                    threadId = stalledThread.threadId,
                    mechanism = Mechanism(type = "AppExitInfo", handled = false),
                    stacktrace = stacktrace,
                ),
            ),
        )
        // Supporting threads; the main thread is marked as the crashed one and reuses its stack.
        val threads = selectThreads(stalledThread, threadSet).map { t ->
            ThreadEntry(
                id = t.threadId,
                crashed = t === stalledThread,
                name = t.threadName,
                stacktrace = if (t === stalledThread) stacktrace else t.toStacktrace(),
            )
        }
        val threadsBlock = Threads(threads)

        // A null or blank name leaves contexts null.
        val runtimeVersion = meta.runtimeName().orEmpty().ifBlank { null }
        val contexts = runtimeVersion?.let { Contexts(listOf(ContextEntry(runtimeVersion = it))) }

        // traceId and spanId each come from their own newEventId call, independent of eventId.
        // spanId keeps only the first 16 characters.
        val crash3 = CrashReport3(
            app = AppInfo(
                binaryUUID = meta.bundleId(),
                name = meta.appName(),
                version = meta.appVersion(),
                build = meta.appBuild(),
                buildType = meta.buildType(),
            ),
            device = DeviceInfo(
                identifier = meta.deviceModel(),
                family = meta.deviceFamily(),
                arch = meta.deviceArch(),
                locale = meta.deviceLocale(),
                timezone = meta.deviceTimezone(),
                memorySize = meta.deviceMemoryMb(),
                isSimulator = meta.isSimulator(),
            ),
            os = OsInfo(
                version = meta.osVersion(),
                build = meta.osBuild(),
                processorCount = meta.osProcessorCount(),
            ),
            sdk = SdkInfo(
                version = meta.sdkVersion(),
            ),
            trace = TraceContext(
                traceId = CrashPayloadEncoder.newEventId(),
                spanId = CrashPayloadEncoder.newEventId().take(16),
            ),
        )

        // Insertion order is kept, so tags are emitted in this order.
        val tags = linkedMapOf(
            "platform" to "android",
            "OS" to "Android ${meta.osVersion()}",
            "App" to meta.appName(),
            "AppVersion" to meta.appVersion(),
            "BundleID" to meta.bundleId(),
            "appVersionMismatch" to "false",
        )

        // idfa is left out only when null, and idfv when null or blank. The remaining keys are
        // always present, even with null values.
        val unknown = buildMap<String, Any?> {
            meta.idfa()?.let { put("idfa", it) }
            meta.idfv()?.takeIf { it.isNotBlank() }?.let { put("idfv", it) }
            put("regionFormat", meta.regionFormat())
            put("lowPowerModeEnabled", meta.lowPowerModeEnabled())
            put("pid", meta.processId())
            // Begin and end are both the exit time, so the window is a single point.
            put(KEY_CRASH_WINDOW_BEGIN, timestamp)
            put(KEY_CRASH_WINDOW_END, timestamp)
            // Importance 100 gives "true", and 125 gives "false".
            put(KEY_ANR_FOREGROUND, (anr.importance <= FOREGROUND_IMPORTANCE_MAX).toString())
        }

        // Integer division truncates to seconds, for example 1_700_000_123_456 ms becomes
        // 1_700_000_123.
        return CrashReport(
            eventId = eventId,
            timestamp = anr.timestampMs / 1000,
            installationId = meta.installationId(),
            user = UserInfo(id = meta.installationId()),
            exception = exceptionValues,
            threads = threadsBlock,
            contexts = contexts,
            crash3 = crash3,
            tags = tags,
            unknown = unknown,
        )
    }

    /* Picks the supporting threads: the stalling thread first, then the other threads that
     * have frames, in trace order. Capped by tunables().maxThreads() count, then by
     * tunables().maxTotalFrames() total frames; the stalling thread is always kept.
     */
    private fun selectThreads(
        stalled: DumpThread,
        threads: List<DumpThread>,
    ): List<DumpThread> {
        val tunables = tunables()
        // Threads are compared by identity, so only the stalled instance itself is excluded.
        // Threads with no frames are never supporting threads.
        val rest = threads.asSequence()
            .filter { it !== stalled && it.frames.isNotEmpty() }
        // The stalled thread takes one of the maxThreads slots.
        val ordered = (sequenceOf(stalled) + rest).take(tunables.maxThreads())

        val kept = mutableListOf<DumpThread>()
        var totalFrames = 0
        for (thread in ordered) {
            // Counted with the same per-thread cap as toStacktrace, so the budget matches what is
            // emitted.
            val frames = thread.frames.size.coerceAtMost(tunables.maxFramesPerThread())
            val isStalled = thread === stalled
            // The first overflow ends selection, even if a later, smaller thread would fit. For
            // example, with a 100-frame budget, threads of 40, 40 and 30 frames keep only the
            // first two. The stalled thread counts even when it alone exceeds the budget.
            if (!isStalled && totalFrames + frames > tunables.maxTotalFrames()) break
            kept += thread
            totalFrames += frames
        }
        return kept
    }

    // Attach only the top maxFramesPerThread of the thread's innermost-first frames,
    // reversed so the innermost frame comes last.
    private fun DumpThread.toStacktrace(): Stacktrace {
        val cap = tunables().maxFramesPerThread()
        // For example, 50 frames with a cap of 40 keeps the 40 innermost frames, with the
        // outermost of those first.
        return Stacktrace(
            frames.asSequence()
                .take(cap)
                .toList()
                .asReversed()
                .map {
                    StackFrame(
                        function = it.methodName,
                        module = it.className,
                        filename = it.fileName,
                        lineno = it.lineNumber,
                        inApp = FrameClassifier.isMolocoFrame(it.className),
                    )
                },
        )
    }

    // Orders exit records oldest first.
    private class ByTimestampComparator : Comparator<ExitInfoSource.Entry> {
        override fun compare(left: ExitInfoSource.Entry, right: ExitInfoSource.Entry): Int {
            // sortedWith is stable, so records with equal timestamps keep their source order.
            return compareValues(left.timestampMs, right.timestampMs)
        }
    }

    private companion object {
        const val TAG = "AppExitInfoAnrReporter"
        const val REASON_ANR = 6                               // ApplicationExitInfo.REASON_ANR
        const val FOREGROUND_IMPORTANCE_MAX = 100              // importance at or below this counts as foreground
        const val EXIT_INFO_FETCH_LIMIT = 16                   // recent exit records fetched per scan
        /**
         * The Int product 7,776,000 widens at 1000L, giving 7,776,000,000 ms, which is beyond Int
         * range.
         */
        const val MAX_EXIT_AGE_MS = 90 * 24 * 60 * 60 * 1000L // 90-day max replay age
        const val MAX_THREADS = 5
        const val MAX_FRAMES_PER_THREAD = 40
        const val MAX_TRACE_LINES = 2_000
        const val FINGERPRINT_LENGTH = 16

        const val METRIC_ANR_TRACE = "anr_trace"
        const val METRIC_ANR_TRACE_ERROR = "anr_trace_error"
        const val METRIC_ANR_TOO_LARGE = "anr_too_large"

        const val ANR_EXCEPTION_TYPE = "ApplicationNotResponding"
        const val ANR_EXCEPTION_VALUE = "Application Not Responding"

        const val KEY_CRASH_WINDOW_BEGIN = "crashWindowBegin"
        const val KEY_CRASH_WINDOW_END = "crashWindowEnd"
        const val KEY_ANR_FOREGROUND = "anrForeground"
    }
}
