package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.model.AppInfo
import com.moloco.sdk.internal.error.crash.model.Breadcrumb
import com.moloco.sdk.internal.error.crash.model.Breadcrumbs
import com.moloco.sdk.internal.error.crash.model.CrashEvent
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.DeviceInfo
import com.moloco.sdk.internal.error.crash.model.EventIds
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
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

/**
 * Assembles a [CrashReport] in the backend's crash payload shape.
 *
 * Scope for this artifact:
 * - `createReport(throwable, thread, metadata, crashTimeMillis)` walks the `Throwable.cause`
 *   chain and surfaces each frame as a structured [StackFrame] in the
 *   outgoing report's `exceptions[].stacktrace.frames`.
 * - Each StackFrame's [StackFrame.inApp] is derived locally via [SdkPackageFilter].
 */
class CrashReportBuilder(
    /** Resolved on each use. */
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.DEFAULT },
) : CrashReportFactory {

    // The throwable passed in is the outermost exception. The report lists its cause chain
    // innermost first, then this thread's single entry, then the metadata-derived event, tags and
    // extra.
    override fun createReport(
        throwable: Throwable,
        thread: Thread,
        metadata: ReportMetadata,
        crashTimeMillis: Long,
    ): CrashReport {
        val startNs = System.nanoTime() // timing window brackets the core transformation work only (causes + frames), not metadata snapshot or event/report assembly.
        val causes = collectCauses(throwable) // capped at maxCauseChainDepth to defend against pathological cause chains
        // collectCauses returns outermost first, so reversing puts the root cause first and the
        // passed throwable at lastIndex. For A caused by B caused by C, causes is [A, B, C],
        // exceptions is [C, B, A], and only A gets the mechanism.
        val exceptions = causes.reversed().mapIndexed { index, ex ->
            ExceptionInfo(
                type = ex.javaClass.simpleName.ifEmpty { ex.javaClass.name },
                module = ex.javaClass.name.substringBeforeLast('.', "").ifEmpty { null },
                value = ex.message,
                threadId = thread.id,
                mechanism = if (index == causes.lastIndex) ExceptionMechanism(type = "UncaughtExceptionHandler", handled = false) else null, // uncaught-handler marker belongs to the outermost chained link (the one handed to the handler); inner chained causes get none
                stacktrace = ex.stackTrace.toSentryStacktraceOrNull(),
            )
        }
        // Dividing as Double keeps sub-millisecond precision: 1_500_000 ns gives 1.5 ms.
        val processingTimeMs = (System.nanoTime() - startNs) / 1_000_000.0 // timing window ends here, before report assembly

        val sdkInfo = Sdk.CURRENT
        // This is computed from sdkInfo alone, with no input from the throwable or metadata.
        val issueId = sdkInfo.vhash()
        // Integer division truncates: 1_999 ms gives 1 s.
        val timestampSeconds = crashTimeMillis / 1000
        val exceptionChain = ExceptionChain(values = exceptions)
        // There is only the crashing thread. Its frames come from the outermost throwable, the
        // same as the last exceptions entry.
        val threadList = ThreadList(
            values = listOf(
                ThreadEntry(
                    id = thread.id,
                    crashed = true, // Always true for the crashing thread.
                    name = thread.name,
                    stacktrace = throwable.stackTrace.toSentryStacktraceOrNull(),
                ),
            ),
        )
        // A null or blank breadcrumb message leaves breadcrumbs null rather than an empty list.
        val breadcrumbs = metadata.breadcrumbMessage?.takeIf { it.isNotBlank() }?.let {
            Breadcrumbs(data = listOf(Breadcrumb(message = it)))
        }
        // The second EventIds value is the first MAX_ID_LENGTH (16) characters of the same vhash
        // value.
        val event = CrashEvent(
            application = AppInfo(
                bundleIdentifier = metadata.bundleId,
                name = metadata.appName,
                version = metadata.appVersion,
                packageName = metadata.packageName,
                bundleId = metadata.appBundleId,
            ),
            device = DeviceInfo(
                name = metadata.deviceName,
                model = metadata.deviceModel,
                manufacturer = metadata.deviceManufacturer,
                brand = metadata.deviceBrand,
                lowMemory = metadata.lowMemory,
                freeStorage = metadata.freeStorage,
                totalMemory = metadata.totalMemory,
            ),
            os = OsInfo(
                name = metadata.osVersion,
                versionName = metadata.osVersionName,
                majorVersion = metadata.osMajorVersion,
            ),
            report = ReportMeta(versionId = metadata.versionId),
            ids = EventIds(sdkInfo.vhash(), sdkInfo.vhash().take(MAX_ID_LENGTH)),
        )

        // linkedMapOf keeps this insertion order. appVersionMismatch is always the string "false"
        // here.
        val tags = linkedMapOf(
            "platform" to "android",
            "OS" to "Android ${metadata.osVersion}",
            "App" to metadata.appName,
            "AppVersion" to metadata.appVersion,
            "BundleID" to metadata.bundleId,
            "appVersionMismatch" to "false",
        )

        val extra = buildMap {
            // idfa is added whenever it is non-null, even if blank. idfv is added only when
            // non-blank.
            metadata.idfa?.let {
                put("idfa", it)
            }
            metadata.idfv?.takeIf { it.isNotBlank() }?.let {
                put("idfv", it)
            }
            put("regionFormat", metadata.regionFormat)
            put("lowPowerModeEnabled", metadata.lowPowerModeEnabled)
            put("pid", metadata.pid)
            // Locale.US forces a '.' decimal separator whatever the device locale: 1.5 becomes
            // "1.50 milliseconds".
            put("processingTime", String.format(Locale.US, "%.2f milliseconds", processingTimeMs))
        }

        return CrashReport(
            eventId = issueId,
            timestamp = timestampSeconds,
            title = metadata.title,
            message = ReportMessage(formatted = metadata.title),
            exception = exceptionChain,
            threads = threadList,
            breadcrumbs = breadcrumbs,
            event = event,
            tags = tags,
            extra = extra,
        )
    }

    // ── Cause chain walking ────────────────────────────────────────────────

    /**
     * Returns the throwable and up to [CrashReportingTunables.maxCauseChainDepth] causes, starting at
     * `throwable`. Every hop is `seen`-checked so a cause loop can never
     * cause an infinite loop.
     * */
    private fun collectCauses(throwable: Throwable): List<Throwable> {
        val out = ArrayList<Throwable>()
        // The set is identity-based, so a throwable that overrides equals cannot be mistaken for
        // an earlier link.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        // maxCauseChainDepth as a defense against pathological cause chains.
        val maxDepth = tunables().maxCauseChainDepth
        var cursor: Throwable? = throwable
        // The loop stops at a null cause, the depth cap, or the first repeated throwable. A -> B
        // -> A yields [A, B], and a maxDepth of 0 or less yields an empty list.
        while (cursor != null && out.size < maxDepth && seen.add(cursor)) {
            out.add(cursor)
            cursor = cursor.cause
        }
        return out
    }

    // ── Stacktrace normalization ───────────────────────────────────────────

    /** Returns null for an empty array so callers can omit `stacktrace` field entirely. */
    private fun Array<StackTraceElement>.toSentryStacktraceOrNull(): StackTrace? =
        toSentryFrames().takeIf { it.isNotEmpty() }?.let { StackTrace(frames = it) }

    /**
     * Converts raw frames into the structured form the backend consumes. Only the top
     * [CrashReportingTunables.maxFramesPerStack] frames are kept, emitted from the outermost
     * call to the innermost.
     */
    private fun Array<StackTraceElement>.toSentryFrames(): List<StackFrame> {
        // Bounded by the available frames when the array is shorter than the configured depth cap.
        val count = minOf(size, tunables().maxFramesPerStack)
        val frames = ArrayList<StackFrame>(count)
        // Index 0 is the innermost frame, so walking down from count - 1 emits the outermost call
        // first. With 100 frames and a cap of 50, elements 49..0 are emitted.
        for (i in (count - 1) downTo 0) {
            val frame = this[i]
            frames.add(
                StackFrame(
                    function = frame.methodName,
                    module = frame.className,
                    filename = frame.fileName,
                    lineno = frame.lineNumber.takeIf { it >= 0 },
                    nativeMethod = frame.isNativeMethod.takeIf { it },
                    inApp = SdkPackageFilter.isMolocoClass(frame.className),
                ),
            )
        }
        return frames
    }

    companion object {
        const val MAX_MESSAGE_LENGTH: Int = 250
        /**
         * This caps the length of the second EventIds value.
         */
        const val MAX_ID_LENGTH: Int = 16
        const val DEFAULT_MAX_CAUSES: Int = 20
    }
}
