package com.moloco.sdk.internal.error.crash.data.local

import androidx.room.ColumnInfo

/**
 * Id, event id and not-before time of a locally stored crash report.
 */
internal class PendingEventEntity(
    @ColumnInfo(name = "id")
    val id: Long,
    @ColumnInfo(name = "event_id")
    val eventId: String,
    @ColumnInfo(name = "not_before_ms")
    val notBeforeMs: Long,
)
