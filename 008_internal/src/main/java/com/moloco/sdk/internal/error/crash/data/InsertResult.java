package com.moloco.sdk.internal.error.crash.data;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of storing a crash report.
 */
public abstract interface InsertResult {

    /**
     * Three outcomes. Inserted carries the new row id. Failed and Ignored carry no data.
     */
    @StabilityInferred(parameters = 1)
    public static final class Failed implements com.moloco.sdk.internal.error.crash.data.InsertResult {
        /**
         * The private constructor makes INSTANCE the only Failed value, so callers can compare by
         * identity.
         */
        @NotNull
        public static final com.moloco.sdk.internal.error.crash.data.InsertResult.Failed INSTANCE = new Failed();
        public static int stable;

        private Failed() {
            super();
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Ignored implements com.moloco.sdk.internal.error.crash.data.InsertResult {
        /**
         * The private constructor makes INSTANCE the only Ignored value, so it is distinct from
         * Failed by identity.
         */
        @NotNull
        public static final com.moloco.sdk.internal.error.crash.data.InsertResult.Ignored INSTANCE = new Ignored();
        public static int stable;

        private Ignored() {
            super();
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Inserted implements com.moloco.sdk.internal.error.crash.data.InsertResult {
        public static int stable;
        /**
         * The row id assigned by the database for the stored report.
         */
        public final long rowId;

        public Inserted(long rowId) {
            super();
            this.rowId = rowId;
        }

        public final long getRowId() {
            return rowId;
        }
    }
}
