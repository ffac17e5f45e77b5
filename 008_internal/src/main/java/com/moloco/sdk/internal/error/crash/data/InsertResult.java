/*
 * Models the three outcomes of a store as InsertResult variants. Failed and Ignored carry no data,
 * and each exposes one shared INSTANCE behind a private constructor. Inserted carries the new row
 * id.
 */
package com.moloco.sdk.internal.error.crash.data;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of storing a crash report.
 */
public interface InsertResult {

    public static final class Failed implements InsertResult {
        @NotNull
        public static final Failed INSTANCE = new Failed();

        private Failed() {
        }
    }

    public static final class Ignored implements InsertResult {
        @NotNull
        public static final Ignored INSTANCE = new Ignored();

        private Ignored() {
        }
    }

    public static final class Inserted implements InsertResult {
        public final long rowId;

        public Inserted(long rowId) {
            this.rowId = rowId;
        }

        public final long getRowId() {
            return rowId;
        }
    }
}
