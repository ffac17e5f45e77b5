/*
 * Enumerates three configuration origins and exposes them through a Kotlin EnumEntries list
 * alongside values().
 */
package com.moloco.sdk.internal.services;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ConfigOrigin {
   UNKNOWN,
   APP,
   DEVELOPER;

   /**
    * Built once in declaration order, so index 0 is UNKNOWN and index 2 is DEVELOPER.
    */
   @NotNull
   public static final EnumEntries<ConfigOrigin> entries = EnumEntriesKt.enumEntries(new ConfigOrigin[]{UNKNOWN, APP, DEVELOPER});

   @NotNull
   public static EnumEntries<ConfigOrigin> getEntries() {
      return entries;
   }
}
