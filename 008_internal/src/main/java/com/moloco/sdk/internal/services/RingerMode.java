/*
 * Enumerates three ringer modes and exposes them through a Kotlin EnumEntries list alongside
 * values().
 */
package com.moloco.sdk.internal.services;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * System ringer modes.
 */
public enum RingerMode {
   SILENT,
   VIBRATE,
   NORMAL;

   /**
    * Built once in declaration order, so index 0 is SILENT, index 1 is VIBRATE and index 2 is
    * NORMAL.
    */
   @NotNull
   public static final EnumEntries<RingerMode> entries = EnumEntriesKt.enumEntries(new RingerMode[]{SILENT, VIBRATE, NORMAL});

   @NotNull
   public static EnumEntries<RingerMode> getEntries() {
      return entries;
   }
}
