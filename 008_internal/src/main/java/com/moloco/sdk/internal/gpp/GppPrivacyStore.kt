/*
 * Keeps the latest CMP snapshot and its GppDecision for the app's default SharedPreferences, with
 * all state guarded by one lock. A change listener and explicit calls both go through refresh,
 * which re-reads storage, recomputes the decision only when the snapshot changed, and then records
 * the result as a metric outside the lock.
 */
package com.moloco.sdk.internal.gpp

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.scheduling.SchedulerRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GppPrivacyStore(
    private val metrics: MetricsRecorder = MetricsRecorder.withNoMediation(),
) {
    private val lock = Any()
    private var preferences: SharedPreferences? = null
    private var snapshot: CmpPrivacySnapshot? = null
    /**
     * Stays at this "absent" default until a refresh sees a changed snapshot.
     */
    private var decision: GppDecision = GppDecision(doNotSell = null, blocksIlrd = false, result = "absent")
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in CmpPrivacySnapshot.knownKeys) {
            refresh()
        }
    }

    fun attach(context: Context, deferInitialRefresh: Boolean = false) {
        val appContext = context.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val attached = synchronized(lock) {
            // Re-attaching the same preferences instance neither re-registers the listener nor
            // clears the snapshot.
            if (preferences === prefs) {
                return@synchronized false
            }
            preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            // Clearing the snapshot makes the next refresh recompute the decision even if the
            // stored values are unchanged.
            snapshot = null
            preferences = prefs
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
            true
        }
        if (deferInitialRefresh) {
            // The deferred refresh runs only on a new attachment, while the immediate path
            // refreshes on every call.
            if (attached) {
                val io = SchedulerRegistry.dispatchers().io
                CoroutineScope(io).launch {
                    prefs.contains(CmpPrivacySnapshot.GPP_HEADER_KEY)
                    refresh()
                }
            }
        } else {
            refresh()
        }
    }

    // Returns snapshot and decision read under the same lock.
    fun getSnapshotAndDecision(): Pair<CmpPrivacySnapshot, GppDecision> {
        refresh()
        return synchronized(lock) {
            // When nothing is attached, this returns an empty snapshot paired with the current
            // decision.
            val snap = snapshot ?: CmpPrivacySnapshot(null, emptyList(), null)
            snap to decision
        }
    }

    fun refresh() {
        val result = synchronized(lock) {
            val prefs = preferences ?: return
            val nextSnapshot = CmpPrivacySnapshot.fromPreferences(prefs)
            // An unchanged snapshot leaves the decision as it is and records no metric.
            if (nextSnapshot == snapshot) {
                return
            }
            snapshot = nextSnapshot
            decision = nextSnapshot.toDecision()
            decision.result
        }
        // Recorder failures are ignored.
        runCatching {
            metrics.recordCountEvent(
                CountEvent("gpp_decode_result")
                    .withTag("result", result),
            )
        }
    }
}
