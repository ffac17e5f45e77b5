/*
 * Enumerates three opt-out states and exposes them through a Kotlin EnumEntries list alongside the
 * usual values().
 */
package com.moloco.sdk.internal.gpp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum OptOutStatus {
   NOT_APPLICABLE,
   OPTED_OUT,
   DID_NOT_OPT_OUT;

   /**
    * Built once from the constants in declaration order, so index 0 is NOT_APPLICABLE and index 2
    * is DID_NOT_OPT_OUT.
    */
   @NotNull
   public static final EnumEntries<OptOutStatus> entries = EnumEntriesKt.enumEntries(new OptOutStatus[]{NOT_APPLICABLE, OPTED_OUT, DID_NOT_OPT_OUT});

   @NotNull
   public static EnumEntries<OptOutStatus> getEntries() {
      return entries;
   }
}
