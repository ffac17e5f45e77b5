package com.moloco.sdk.internal.error.crash.delivery

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashTunables
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.network.CrashReportNetworkSource
import com.moloco.sdk.internal.error.crash.data.network.CrashSendResult
import com.moloco.sdk.internal.error.crash.model.CrashPayloadEncoder
import com.moloco.sdk.internal.error.crash.model.DatabaseCrashReport
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Default [CrashSender]: loads a single persisted report by id and transmits it over
 * the network. Maps the [CrashReportNetworkSource] outcome to a data change —
 * [CrashReportRepository.deleteReport] on success and on a permanent reject,
 * [CrashReportRepository.rescheduleReport] on backoff,
 * [CrashReportRepository.incrementAttemptCount] on a retryable failure. Rows that are rejected
 * before sending, or that are too big to be read back from the CursorWindow, are deleted and
 * reported as a [DeliveryOutcome.DeliveryFailure] so the [sendAllPending] drain skips them
 * rather than throwing.
 *
 * Before transmitting it re-stamps the payload's version fields: when the device's current app
 * version differs from the [version][DatabaseCrashReport.appVersion] persisted at crash time, it
 * flags the crash as `crashFromOlderAppVersion` and sets `appVersionMismatch` to `"true"`.
 *
 * Handles exactly one report per [sendOne] call. It takes plain function references for the app
 * version, the clock, the connectivity probe, the tunables snapshot, and the outcome listener.
 *
 * @param repository durable storage of pending reports.
 * @param networkDataSource network transport.
 * @param currentAppVersionProvider re-read per report (never snapshotted).
 * @param nowMillis milliseconds-since-epoch source, used for the expiry/notBefore guards.
 * @param isNetworkAvailable probed right before transmitting: a confirmed-offline device defers the
 *   send (and consumes no attempt) instead of failing on the network. A failing probe counts as
 *   online.
 * @param tunables one fresh snapshot per report.
 * @param outcomeListener fed every outcome of [sendOne] before it is returned.
 */
internal class PendingCrashSender(
    private val repository: CrashReportRepository,
    private val networkDataSource: CrashReportNetworkSource,
    private val currentAppVersionProvider: () -> String,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val isNetworkAvailable: () -> Boolean = { true },
    private val tunables: () -> CrashTunables = { CrashTunables.defaults() },
    private val outcomeListener: (DeliveryOutcome, workName: String) -> Unit = { _, _ -> },
) : CrashSender {

    /**
     * Sends a single report by id, then hands the outcome to [outcomeListener] before returning
     * it. The listener is invoked exactly once per call on every code path that returns.
     */
    override suspend fun sendOne(rowId: Long, workName: String): DeliveryOutcome {
        val outcome = sendReport(rowId)
        outcomeListener(outcome, workName)
        return outcome
    }

    /**
     * Drains the pending snapshot (loaded once for the current [nowMillis] value) and stops
     * the moment a [DeliveryOutcome.RetryAfter] with a non-null `notBeforeMs` comes back.
     * A small [delay] between rows spreads the requests out.
     */
    override suspend fun sendAllPending(workName: String): List<DeliveryOutcome> {
        val now = nowMillis()
        // The snapshot holds ids only as of now; each row is reloaded in sendOne, so rows deleted
        // in the meantime come back as "missing".
        val rows = repository.loadPendingReports(now)
        val results = ArrayList<DeliveryOutcome>(rows.size)
        val iterator = rows.iterator()
        var index = 0
        while (iterator.hasNext()) {
            val row = iterator.next()
            val outcome = sendOne(row.rowId, workName)
            results.add(outcome)
            when {
                // Only a server-driven backoff carries a notBeforeMs; offline and retryable
                // outcomes have null and the drain continues.
                outcome is DeliveryOutcome.RetryAfter && outcome.notBeforeMs != null -> {
                    MolocoLogger.info(TAG, "sendAllPending stopped early — rate limited (notBeforeMs=${outcome.notBeforeMs})")
                    return results
                }
                // No pause after the last row, and none after an early stop.
                index < rows.lastIndex -> delay(RATE_LIMIT_PAUSE_MS)
            }
            index++
        }
        return results
    }

    private suspend fun sendReport(rowId: Long): DeliveryOutcome {
        // One timestamp per report drives the guards, the payload header and the backoff deadline
        // together.
        val now = nowMillis()
        val row = try {
            repository.loadReport(rowId)
        } catch (e: Exception) {
            // Only cursor-window size failures drop the row; any other load error propagates to
            // the caller.
            if (!isRowTooBigForCursorWindow(e)) throw e
            return handleUnreadableRow(rowId, e)
        }
        val rejectionReason = row?.let { rowRejectionReason(it, now) }
        return when {
            // The row was already removed, for example by an earlier send, so there is nothing to
            // delete.
            row == null -> DeliveryOutcome.DeliveryFailure("missing")
            rejectionReason != null -> {
                repository.deleteReport(row.id)
                DeliveryOutcome.DeliveryFailure(rejectionReason)
            }
            row.notBeforeMs > now -> DeliveryOutcome.RetryAfter(row.notBeforeMs)
            // Confirmed offline: defer without a rejection and without consuming an attempt.
            !runCatching(isNetworkAvailable).getOrDefault(true) -> {
                MolocoLogger.info(TAG, "Offline — deferring crash report delivery (no attempt consumed)")
                DeliveryOutcome.RetryAfter(notBeforeMs = null)
            }
            else -> {
                val bytes = CrashPayloadEncoder.encode(row.envelope, CrashPayloadEncoder.header(now), buildPayload(row))
                when (val result = networkDataSource.send(row.url, bytes)) {
                    is CrashSendResult.Success -> {
                        repository.deleteReport(row.id)
                        DeliveryOutcome.DeliverySuccess
                    }
                    is CrashSendResult.BackoffRequired -> {
                        // Without a server value, now = 1_000_000 gives a next attempt at
                        // 1_060_000.
                        val nextNotBefore = now + (result.retryAfterMs ?: DEFAULT_BACKOFF_MS)
                        repository.rescheduleReport(row.id, nextNotBefore)
                        DeliveryOutcome.RetryAfter(nextNotBefore)
                    }
                    is CrashSendResult.Dropped -> {
                        repository.deleteReport(row.id)
                        DeliveryOutcome.DeliveryFailure("api_error")
                    }
                    is CrashSendResult.Retry -> {
                        // The attempt count grows only on this path; once it reaches maxAttempts,
                        // the next load rejects the row with "max_attempts".
                        repository.incrementAttemptCount(row.id)
                        DeliveryOutcome.RetryAfter(notBeforeMs = null)
                    }
                }
            }
        }
    }

    /**
     * Non-null when the row should be rejected without any network attempt. The notBefore gate
     * lives in [sendReport] instead: it returns [DeliveryOutcome.RetryAfter] rather than rejecting.
     */
    private fun rowRejectionReason(row: DatabaseCrashReport, now: Long): String? {
        val cfg = tunables()
        return when {
            row.url.isBlank() -> "bad_url"
            // With maxAttempts = 3, a row is rejected before a fourth network attempt.
            row.attemptCount >= cfg.maxAttempts -> "max_attempts"
            // With retentionMs = 86_400_000 and now = 100_000_000, any row created before
            // 13_600_000 has expired.
            row.createdAtMs < now - cfg.retentionMs -> "expired"
            else -> null
        }
    }

    /**
     * Re-stamps the payload's version fields against the device's *current* app version (read here,
     * per report). An empty current version, or one equal to the persisted one, leaves the payload
     * as stored.
     *
     * Otherwise a marker swap adds/sets the fields without parsing the whole report. If the stored
     * payload doesn't have the expected shape it reparses and patches instead; if even that fails,
     * the unpatched report is sent.
     */
    private fun buildPayload(row: DatabaseCrashReport): String {
        val current = currentAppVersionProvider()
        // The payload is left as stored unless the current version is non-empty and differs from
        // the persisted one.
        if (current.isEmpty() || current == row.appVersion) return row.json
        return markCrashFromOlderAppVersion(row.json, row.appVersion) ?: patchVersionMismatch(row)
    }

    /** Index of a marker only if it occurs exactly once in [source] — otherwise "not safely found". */
    private fun uniqueIndexOf(source: String, marker: String): Int? {
        val first = source.indexOf(marker)
        // A marker that appears twice (for example inside a message string) cannot be told apart
        // from the real field, so it is treated as not found.
        return if (first >= 0 && source.lastIndexOf(marker) == first) first else null
    }

    /**
     * Swaps the `appVersionMismatch` primitive from `"false"` to `"true"` and inserts
     * `crashFromOlderAppVersion` at the start of the `extra` object, without a JSON parse.
     *
     * Returns `null` when either marker is missing or occurs more than once.
     */
    private fun markCrashFromOlderAppVersion(json: String, crashAppVersion: String): String? {
        val appVersionMismatch = JsonPatchMarkers.appVersionMismatchFalse
        val mismatch = uniqueIndexOf(json, appVersionMismatch) ?: return null
        val prefix = uniqueIndexOf(json, JsonPatchMarkers.extraPrefix) ?: return null
        val extraStart = prefix + JsonPatchMarkers.extraPrefix.length
        // An empty `extra` object needs no comma after the inserted field: `"extra":{}` becomes
        // `"extra":{"crashFromOlderAppVersion":"1.2"}`, while `"extra":{"a":1}` becomes
        // `"extra":{"crashFromOlderAppVersion":"1.2","a":1}`.
        val sep = if (json.getOrNull(extraStart) == '}') "" else ","
        // JsonPrimitive's toString quotes and escapes the version, so any characters in it stay
        // valid JSON.
        val field = "${JsonPrimitive("crashFromOlderAppVersion")}:${JsonPrimitive(crashAppVersion)}$sep"
        // The extra 1 covers `"true"` being one character longer than `"false"`.
        return buildString(json.length + field.length + 1) {
            // Both indices point into the original string, so whichever marker comes first must be
            // spliced first for the copied ranges to stay in order.
            if (mismatch < extraStart) {
                append(json, 0, mismatch)
                append(JsonPatchMarkers.appVersionMismatchTrue)
                append(json, mismatch + appVersionMismatch.length, extraStart)
                append(field)
                append(json, extraStart, json.length)
            } else {
                append(json, 0, extraStart)
                append(field)
                append(json, extraStart, mismatch)
                append(JsonPatchMarkers.appVersionMismatchTrue)
                append(json, mismatch + appVersionMismatch.length, json.length)
            }
        }
    }

    /** Fallback: full parse, set the tag, add the extra, reserialize (see [buildPayload]). */
    private fun patchVersionMismatch(row: DatabaseCrashReport): String {
        return try {
            // A root that is not a JSON object throws here and ends in the catch, which sends the
            // stored payload unchanged.
            val root = Json.parseToJsonElement(row.json).jsonObject.toMutableMap()
            root[TAGS_KEY] = JsonObject(
                root[TAGS_KEY].asJsonObject().toMutableMap().apply {
                    this["appVersionMismatch"] = JsonPrimitive("true")
                },
            )
            root[EXTRA_KEY] = JsonObject(
                root[EXTRA_KEY].asJsonObject().toMutableMap().apply {
                    this["crashFromOlderAppVersion"] = JsonPrimitive(row.appVersion)
                },
            )
            JsonObject(root).toString()
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "appVersionMismatch patch failed, sending unpatched report", e)
            row.json
        }
    }

    // The exception is matched by class name, so the check never references that type directly.
    private fun isRowTooBigForCursorWindow(e: Exception): Boolean =
        e.javaClass.name == "android.database.sqlite.SQLiteBlobTooBigException" ||
            (e is IllegalStateException && e.message?.contains("CursorWindow") == true)

    /**
     * Drops an unreadable row: logs it, deletes it and reports it as an unreadable
     * [DeliveryOutcome.DeliveryFailure].
     */
    private suspend fun handleUnreadableRow(rowId: Long, e: Exception): DeliveryOutcome {
        MolocoLogger.error(TAG, "Crash report row $rowId unreadable — dropping it", e)
        repository.deleteReport(rowId)
        return DeliveryOutcome.DeliveryFailure("unreadable")
    }

    // A missing key yields an empty object; a present value that is not an object throws, and
    // patchVersionMismatch catches that.
    private fun JsonElement?.asJsonObject(): JsonObject = this?.jsonObject ?: JsonObject(emptyMap())

    /** The fixed markers [markCrashFromOlderAppVersion] looks for and writes. */
    private object JsonPatchMarkers {
        private fun appVersionMismatch(value: String) =
            "${JsonPrimitive("appVersionMismatch")}:${JsonPrimitive(value)}"

        val appVersionMismatchFalse = appVersionMismatch("false")
        val appVersionMismatchTrue = appVersionMismatch("true")

        // Matches only compact JSON with no whitespace around the colon; any other layout falls
        // back to the full parse.
        val extraPrefix = "${JsonPrimitive(EXTRA_KEY)}:{"
    }

    private companion object {
        const val TAG = "SendPendingCrashReports"

        const val TAGS_KEY = "tags"
        const val EXTRA_KEY = "extra"
        /** Backoff used when the server gives no retry-after value. */
        const val DEFAULT_BACKOFF_MS = 60_000L

        /** Minimum gap between successive rows in a [sendAllPending] drain. */
        const val RATE_LIMIT_PAUSE_MS = 100L
    }
}
