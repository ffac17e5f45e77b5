/*
 * Enumerates three consent states and exposes them through a Kotlin EnumEntries list alongside the
 * usual values().
 */
package com.moloco.sdk.internal.gpp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ConsentStatus {
   NOT_APPLICABLE,
   NO_CONSENT,
   CONSENT;

   /**
    * Built once from the constants in declaration order, so index 0 is NOT_APPLICABLE and index 2
    * is CONSENT.
    */
   @NotNull
   public static final EnumEntries<ConsentStatus> entries = EnumEntriesKt.enumEntries(new ConsentStatus[]{NOT_APPLICABLE, NO_CONSENT, CONSENT});

   @NotNull
   public static EnumEntries<ConsentStatus> getEntries() {
      return entries;
   }
}
