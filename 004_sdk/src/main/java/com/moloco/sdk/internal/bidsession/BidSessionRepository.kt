/*
 * Keeps one bid session in memory, renews or replaces it whenever a caller asks for the revision,
 * and stores it as JSON in a data store so a later process can resume it unless it has expired.
 * Each configuration change increments a generation counter and, when enabled, starts a restore
 * that reads the stored JSON. Results from a restore whose generation is no longer current are
 * ignored. awaitRevision waits for any restore that is running, then touches the session. Instance
 * state is guarded by the object's monitor, and background writes are serialized by a mutex.
 */
package com.moloco.sdk.internal.bidsession

import androidx.annotation.VisibleForTesting
import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetricType
import com.moloco.sdk.internal.scheduling.SchedulerHub
import com.moloco.sdk.internal.services.DataStoreService
import com.moloco.sdk.internal.services.TimeProvider
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Manages the bid session lifecycle for bid session reporting.
 *
 * Holds bid session id state in memory and persists it via [DataStoreService].
 * When the app is killed and restarts, the last persisted session is restored
 * (or discarded if expired).
 */
internal class BidSessionRepository(
    private val dataStoreService: DataStoreService,
    private val timeProvider: TimeProvider,
    private val metricsRecorder: MetricsRecorder = MetricsRecorder.withNoMediation(),
    private val scope: CoroutineScope = CoroutineScope(SchedulerHub.instance().io + SupervisorJob()),
) {

    /**
     * JSON shape written under STORE_KEY; holds the same three fields as BidSession.
     */
    @Serializable
    data class SessionData(
        val sessionId: String,
        val createdAtMs: Long,
        val updatedAtMs: Long,
    )

    /**
     * Stays false until the first applyEnabled or fallback configuration; until then no session is
     * created or returned.
     */
    private var configured = false
    private var enabled = false
    private var timeoutMs = 0L
    private var currentSession: BidSession? = null
    private var revision = 0L
    /**
     * Incremented by every configuration. A restore started as generation 1 that finishes after a
     * second setEnabled has made it 2 is discarded.
     */
    private var generation = 0
    /**
     * True from an enabled configuration until its restore finishes; touches made during this
     * window neither create nor return a session.
     */
    private var restoring = false
    /**
     * Awaited by awaitRevision callers; completed when its restore ends or a newer configuration
     * supersedes it.
     */
    private var restoreCompletion: CompletableDeferred<Unit>? = null
    private val persistMutex = Mutex()

    /**
     * Disabling returns null from applyEnabled, so a restore read happens only when enabling, and
     * it runs in the caller's coroutine.
     */
    internal suspend fun setEnabled(enabled: Boolean, timeoutMs: Long) {
        val restoreGeneration = applyEnabled(enabled, timeoutMs)
        if (restoreGeneration != null) {
            readPersistedSession(restoreGeneration)
        }
    }

    /**
     * If nothing has been configured yet, this caller takes the 30-minute default and performs the
     * restore read itself. Otherwise it waits for the restore that is running. A null from
     * touchAndGetRevision means a newer configuration began another restore in the meantime, so
     * the loop waits again.
     */
    internal suspend fun awaitRevision(): Long {
        while (true) {
            val preparation = synchronized(this) {
                prepareFallback()
            }
            if (preparation.fallbackGeneration != null) {
                readPersistedSession(preparation.fallbackGeneration)
            } else {
                preparation.restoreCompletion?.await()
            }
            // Returns null while a restore is still in flight; retry in that case.
            synchronized(this) {
                touchAndGetRevision()
            }?.let { return it }
        }
    }

    /**
     * The revision changes only through bumpRevision; touching the session does not increment it.
     */
    internal fun getRevision(): Long = synchronized(this) { revision }

    /**
     * Disabling also clears currentSession, so this is null whenever the repository is disabled or
     * unconfigured.
     */
    internal fun getActiveSession(): BidSession? = synchronized(this) {
        currentSession.takeIf { configured && enabled }
    }

    internal fun bumpRevision() = synchronized(this) { revision += 1 }

    // Configures the repository with defaults if it has not been configured yet.
    @Synchronized
    private fun prepareFallback(): FallbackTouchPreparation {
        if (!configured) {
            val generation = updateEnabledState(
                enabled = true,
                timeoutMs = 1_800_000L, // 30 minutes
            )
            return FallbackTouchPreparation(fallbackGeneration = generation, restoreCompletion = null)
        }
        return FallbackTouchPreparation(fallbackGeneration = null, restoreCompletion = restoreCompletion)
    }

    internal fun applyEnabled(enabled: Boolean, timeoutMs: Long): Int? = synchronized(this) {
        updateEnabledState(enabled, timeoutMs)
    }

    /**
     * The caller must hold the monitor. The superseded deferred is completed so its waiters wake
     * and retry. Disabling drops the in-memory session but leaves the stored JSON unchanged.
     */
    private fun updateEnabledState(enabled: Boolean, timeoutMs: Long): Int? {
        val previousRestore = restoreCompletion
        configured = true
        this.enabled = enabled
        this.timeoutMs = timeoutMs
        val restoreGeneration = ++generation
        if (!enabled) {
            currentSession = null
            restoring = false
            restoreCompletion = null
            previousRestore?.complete(Unit)
            return null
        }
        restoring = true
        restoreCompletion = CompletableDeferred()
        previousRestore?.complete(Unit)
        return restoreGeneration
    }

    // Ends the restore only if no newer configuration has started another one.
    @Synchronized
    private fun completeRestore(restoreGeneration: Int) {
        // The stale restore returns early, leaving the newer restore's flag and deferred
        // untouched.
        if (restoreGeneration != generation) return
        restoring = false
        val completion = restoreCompletion
        restoreCompletion = null
        completion?.complete(Unit)
    }

    private suspend fun readPersistedSession(restoreGeneration: Int) {
        val persistedJson = try {
            dataStoreService.getString(STORE_KEY)
        } catch (cancelled: CancellationException) {
            // The restore is ended before rethrowing, so waiters are not left blocked with
            // restoring still true.
            completeRestore(restoreGeneration)
            throw cancelled
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "Error reading persisted bid session", e)
            completeRestore(restoreGeneration)
            return
        }
        restoreFromJson(persistedJson, restoreGeneration)
    }

    private fun restoreFromJson(persistedJson: String?, restoreGeneration: Int): Unit = synchronized(this) {
        // This return sits outside the try, so the finally does not run and the newer generation's
        // restore stays open.
        if (restoreGeneration != generation || !enabled) {
            return
        }
        try {
            // A session that already exists wins over the stored one; the finally still ends the
            // restore.
            if (currentSession != null || persistedJson == null) {
                return
            }

            val sessionData = try {
                Json.decodeFromString(SessionData.serializer(), persistedJson)
            } catch (e: Exception) {
                MolocoLogger.error(TAG, "Error deserializing persisted bid session", e)
                return
            }

            val parsedId = try {
                UUID.fromString(sessionData.sessionId)
            } catch (e: IllegalArgumentException) {
                null
            }
            // This round trip accepts only canonical text. For example, "1-2-3-4-5" parses but
            // prints back as "00000001-0002-0003-0004-000000000005", so it is rejected.
            if (parsedId == null || !parsedId.toString().equals(sessionData.sessionId, ignoreCase = true)) {
                MolocoLogger.error(TAG, "Discarding persisted bid session with invalid sessionId")
                return
            }

            val nowMs = timeProvider.currentTimeMillis()
            // An expired stored session is counted and then dropped, and the next touch starts a
            // fresh one.
            if (isExpired(sessionData.updatedAtMs, nowMs)) {
                metricsRecorder.recordCountEvent(CountEvent(ClientMetricType.BidSessionExpired.value()))
            } else {
                currentSession = BidSession(
                    sessionId = sessionData.sessionId,
                    createdAtMs = sessionData.createdAtMs,
                    updatedAtMs = sessionData.updatedAtMs,
                )
                metricsRecorder.recordCountEvent(CountEvent(ClientMetricType.BidSessionResumed.value()))
            }
        } finally {
            completeRestore(generation)
        }
    }

    /**
     * Returns null while a restore is running, so awaitRevision retries instead of returning a
     * revision without a touched session.
     */
    private fun touchAndGetRevision(): Long? = synchronized(this) {
        if (restoring) {
            return null
        }
        renewSession()
        return revision
    }

    /**
     * A clock reading at or before updatedAtMs counts as fresh, and an overflowing difference
     * counts as expired. With a timeout of 1,800,000, updated 1,000 and now 1,801,001 give
     * 1,800,001, which is expired; a difference of exactly 1,800,000 is not.
     */
    private fun isExpired(updatedAtMs: Long, nowMs: Long): Boolean {
        if (nowMs <= updatedAtMs) return false
        return try {
            Math.subtractExact(nowMs, updatedAtMs) > timeoutMs
        } catch (e: ArithmeticException) {
            true
        }
    }

    @Synchronized
    private fun renewSession() {
        if (!configured || !enabled) return
        val nowMs = timeProvider.currentTimeMillis()
        val current = currentSession
        // Creates a new UUID session when there is none or it has expired; otherwise it only
        // slides updatedAtMs forward. Every path that reaches the assignment also persists.
        val updated = if (current == null || isExpired(current.updatedAtMs, nowMs)) {
            // Not creating a session during a restore keeps a fresh id from replacing the one
            // still being read.
            if (!restoring) {
                if (current != null) {
                    metricsRecorder.recordCountEvent(CountEvent(ClientMetricType.BidSessionExpired.value()))
                }
                metricsRecorder.recordCountEvent(CountEvent(ClientMetricType.BidSessionStarted.value()))
                BidSession(
                    sessionId = UUID.randomUUID().toString(),
                    createdAtMs = nowMs,
                    updatedAtMs = nowMs,
                )
            } else {
                return // restore is still in flight
            }
        } else {
            current.copy(updatedAtMs = nowMs)
        }

        currentSession = updated
        persistSession()
    }

    private fun persistSession() {
        // Persists asynchronously; writes are serialized by persistMutex.
        scope.launch {
            persistMutex.withLock {
                try {
                    // Nothing is written once the session has been cleared.
                    val sessionData = toSessionData() ?: return@withLock
                    val jsonString = Json.encodeToString(SessionData.serializer(), sessionData)
                    dataStoreService.putString(STORE_KEY, jsonString)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    MolocoLogger.error(TAG, "Error persisting bid session", e)
                }
            }
        }
    }

    private fun toSessionData(): SessionData? = synchronized(this) {
        val session = currentSession ?: return null
        return SessionData(
            sessionId = session.sessionId,
            createdAtMs = session.createdAtMs,
            updatedAtMs = session.updatedAtMs,
        )
    }

    companion object {
        private const val TAG = "BidSessionRepository"

        private const val STORE_KEY = "bid_session_store"

        @VisibleForTesting
        internal fun resetForTesting() {
        }
    }

    /**
     * In a fallback, fallbackGeneration is set and restoreCompletion is null. Otherwise
     * fallbackGeneration is null and restoreCompletion holds any restore that is running.
     */
    private data class FallbackTouchPreparation(
        val fallbackGeneration: Int?,
        val restoreCompletion: CompletableDeferred<Unit>?,
    )
}
