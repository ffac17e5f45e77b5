package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException

/**
 * Parses the thread dump section of an Android ANR trace into
 * structured [ThreadDumpThread] objects.
 *
 * ### Typical usage
 * ```kotlin
 * val parser = ThreadDumpParser()
 * val threads = parser.parseDump(traceText)
 * val main = parser.findMainThread(threads)
 * ```
 *
 * ### Thread start marker
 * Each thread block begins with a header line matching:
 * ```
 * "name" [daemon] prio=N tid=M state
 * ```
 * This parser keeps the thread name as a string rather than resolving it to
 * a `java.lang.Thread`.
 */
class ThreadDumpParser {

    /**
     * Parses a thread dump from a [BufferedReader], processing one line at a time.
     *
     * Use this when the ANR trace is available as a stream so the entire dump does not
     * need to be pre-loaded into memory before parsing begins.
     *
     * @param reader           The reader wrapping the trace stream.
     * @param maxOtherThreads  Maximum number of non-main threads to include.
     * @param maxFramesPerThread Maximum stack frames collected per thread (all threads).
     * @param frameMatcher     Returns `true` for a frame class name that belongs to the analyzed module;
     *                         checked on main-thread frames until the first match.
     * @param onReadError      Invoked if reading the stream throws an [IOException]; parsing stops
     *                         and the threads collected so far are returned. Defaults to a no-op.
     */
    fun parseReader(
        reader: BufferedReader,
        maxOtherThreads: Int,
        maxFramesPerThread: Int = Int.MAX_VALUE,
        frameMatcher: (String) -> Boolean = { false },
        onReadError: (IOException) -> Unit = {},
    ): List<ThreadDumpThread> = parseLines(reader.lineSequence(), maxOtherThreads, maxFramesPerThread, frameMatcher, onReadError)

    /**
     * Parses a thread dump and returns all threads it contains.
     *
     * @param dump The full text of a JVM thread dump.
     */
    fun parseDump(dump: String): List<ThreadDumpThread> = parseLines(dump.lineSequence(), maxOtherThreads = null)

    /**
     * Finds the thread whose name is `"main"`.
     *
     * @param threads A list previously returned by [parseDump] or [parseReader].
     * @return The main thread, or `null` if no thread with that name is present.
     */
    fun findMainThread(threads: List<ThreadDumpThread>): ThreadDumpThread? =
        threads.firstOrNull { it.threadName == MAIN_THREAD_NAME }

    /**
     * Shared state-machine parser used by both [parseDump] (eager `String.lineSequence()`)
     * and [parseReader] (streaming `BufferedReader.lineSequence()`).
     *
     * Logic is exactly the same for both: all threads are collected up to [maxOtherThreads]
     * non-main entries (if given), and stack frames are cropped to [maxFramesPerThread] per thread.
     * When [maxFramesPerThread] is the default (`Int.MAX_VALUE`) no frames are dropped.
     *
     * Parsing stops early once the main thread and [maxOtherThreads] other threads have been
     * collected (all threads when null).
     *
     * @param frameMatcher Returns `true` for a frame class name that belongs to the analyzed
     *                     module. Checked against the main thread's frames only.
     * @param onReadError  Receives any [IOException] thrown while reading; parsing stops
     *                     and the threads collected so far are returned. Defaults to a no-op.
     */
    fun parseLines(
        lines: Sequence<String>,
        maxOtherThreads: Int?,
        maxFramesPerThread: Int = Int.MAX_VALUE,
        frameMatcher: (String) -> Boolean = { false },
        onReadError: (IOException) -> Unit = {},
    ): List<ThreadDumpThread> {
        val result = mutableListOf<ThreadDumpThread>()

        var currentThread: MatchResult? = null
        var currentFrames = mutableListOf<StackFrame>()
        var matchedFlag = false
        var otherThreadCount = 0
        var mainSeen = false
        var isCurrentMain = false

        // With maxOtherThreads == null, maxFramesPerThread is ignored and every frame is kept.
        // Once the other-thread quota is full, further non-main threads get limit 0, keep no
        // frames and are dropped at flush.
        fun frameLimit() = when {
            maxOtherThreads == null -> Int.MAX_VALUE
            isCurrentMain -> maxFramesPerThread
            otherThreadCount < maxOtherThreads -> maxFramesPerThread
            else -> 0
        }

        // This decides inclusion for the thread just finished. It resets per-thread state even
        // when no thread is open.
        fun flushThread() {
            currentThread?.let { m ->
                val thread = ThreadDumpThread(
                    threadName = m.groupValues[1],
                    threadId = m.groupValues[2].toLongOrNull() ?: -1L,
                    state = m.groupValues[3],
                    frames = currentFrames,
                    hasMatchingFrame = matchedFlag,
                )
                // In limited mode, a non-main thread with no frames is dropped, and a second
                // "main" is treated as an ordinary other thread.
                when {
                    // All-threads mode: collect everything.
                    maxOtherThreads == null -> result += thread
                    // First main thread: always included.
                    thread.threadName == MAIN_THREAD_NAME && !mainSeen -> {
                        // mainSeen is set here, before the next header computes isCurrentMain, so
                        // only the first "main" header gets main treatment.
                        mainSeen = true
                        result += thread
                    }
                    // Other threads with frames: include up to the configured limit.
                    thread.frames.isNotEmpty() && otherThreadCount < maxOtherThreads -> {
                        // Only included threads count toward the quota.
                        otherThreadCount++
                        result += thread
                    }
                }
            }
            currentThread = null
            currentFrames = mutableListOf()
            matchedFlag = false
            isCurrentMain = false
        }

        // With parseReader, the IOException surfaces lazily while the sequence is iterated.
        try {
            for (line in lines) {
                // Detect thread start.
                val headerMatch = THREAD_HEADER_REGEX.find(line)
                if (headerMatch != null) {
                    flushThread()
                    // The check runs after the flush, so the last admitted thread is kept and
                    // nothing further is read. For example, with maxOtherThreads = 0, parsing
                    // returns as soon as main is flushed.
                    if (maxOtherThreads != null && mainSeen && otherThreadCount >= maxOtherThreads) {
                        return result
                    }
                    currentThread = headerMatch
                    isCurrentMain = headerMatch.groupValues[1] == MAIN_THREAD_NAME && !mainSeen
                    continue
                }

                // Lines before the first header are ignored.
                currentThread ?: continue
                val limit = frameLimit()
                // Keep looking for a module frame even once the frame limit is reached (main thread only).
                if (currentFrames.size >= limit && !isCurrentMain) continue

                // Lock annotations, blank lines and other non-frame lines are skipped and do not
                // count toward the limit.
                val frameMatch = STACK_FRAME_REGEX.find(line) ?: continue

                // The matcher runs on main frames past the limit too, so hasMatchingFrame may
                // reflect a frame that is not stored. It is no longer called after the first
                // match.
                if (isCurrentMain && !matchedFlag && frameMatcher(frameMatch.groupValues[1])) {
                    matchedFlag = true
                }

                // Main-thread frames beyond the limit are dropped here, after matching.
                if (currentFrames.size >= limit) continue

                currentFrames += StackFrame(
                    className = frameMatch.groupValues[1],
                    methodName = frameMatch.groupValues[2],
                    fileName = frameMatch.groupValues[3].let { raw ->
                        val m = FILE_LINE_REGEX.find(raw)
                        when {
                            m != null -> m.groupValues[1]
                            raw.isBlank() || raw == NATIVE_METHOD_NAME || raw == UNKNOWN_SOURCE_NAME -> null
                            else -> raw
                        }
                    },
                    lineNumber = FILE_LINE_REGEX.find(frameMatch.groupValues[3])
                        ?.groupValues?.get(2)
                        ?.toIntOrNull()
                        ?.takeIf { it >= 0 },
                )
            }
        } catch (e: IOException) {
            // Parsing stops here with a partial result, and the final flush still adds the thread
            // being read.
            onReadError(e)
        }

        // The last thread has no following header, so it is only added by this flush.
        flushThread()
        return result
    }

    // ── Data types ────────────────────────────────────────────────────────────────────────────

    /**
     * One stack frame inside a thread dump entry.
     *
     * @property className  Fully-qualified class name, e.g. `"com.example.MyActivity"`.
     * @property methodName Simple method name, e.g. `"onCreate"` or `"<init>"`.
     * @property fileName   Source file name when available, e.g. `"MyActivity.java"`.
     *                      `null` for native frames without line-info.
     * @property lineNumber Line number, or `null` for native / unknown frames.
     */
    class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    /**
     * A single thread entry parsed from a thread dump.
     *
     * @property threadName The Java/Android thread name, e.g. `"main"`, `"Binder:1234_1"`.
     * @property threadId   The internal `tid` value, or `-1` if unparseable.
     * @property state      Thread state string from the header line.
     * @property frames     Stack frames from top (most recently called) to bottom.
     * @property hasMatchingFrame Whether a frame accepted by the frame matcher was seen.
     */
    class ThreadDumpThread(
        val threadName: String,
        val threadId: Long,
        val state: String,
        val frames: List<StackFrame>,
        val hasMatchingFrame: Boolean = false,
    )

    private companion object {
        /**
         * Compared exactly and case-sensitively against the header's quoted name.
         */
        const val MAIN_THREAD_NAME = "main"
        const val NATIVE_METHOD_NAME = "Native Method"
        const val UNKNOWN_SOURCE_NAME = "Unknown Source"

        /**
         * Matches the header line that precedes each thread's frame list.
         *
         * ART writes:  `"main" prio=5 tid=1 Waiting`
         *
         * Groups: 1=threadName  2=tid  3=state
         */
        val THREAD_HEADER_REGEX = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")

        /**
         * Matches every stack-frame line.
         * Locked-monitor and wait-to-lock annotation lines (starting with `-`) are excluded
         * by the `^\s+at` anchor.
         *
         * Groups: 1=className  2=methodName  3=source (file:line or "Native Method" etc.)
         */
        val STACK_FRAME_REGEX = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")

        /**
         * Splits `"MainActivity.java:77"` into file and line-number components.
         *
         * Handles two forms:
         *  - `Source.kt:42`        → groups ["Source.kt", "42"]
         *  - `Unknown Source:330`  → groups ["Unknown Source", "330"]
         */
        val FILE_LINE_REGEX = Regex("""^(.+):(-?\d+)$""")
    }
}
