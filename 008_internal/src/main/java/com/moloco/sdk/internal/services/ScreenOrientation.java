/*
 * Enumerates screen orientations, including UNKNOWN, and exposes them through a Kotlin EnumEntries
 * list alongside values().
 */
package com.moloco.sdk.internal.services;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Screen orientation.
 */
public enum ScreenOrientation {
   UNKNOWN,
   PORTRAIT,
   LANDSCAPE;

   /**
    * Built once in declaration order, so index 0 is UNKNOWN and index 2 is LANDSCAPE.
    */
   @NotNull
   public static final EnumEntries<ScreenOrientation> entries = EnumEntriesKt.enumEntries(new ScreenOrientation[]{UNKNOWN, PORTRAIT, LANDSCAPE});

   @NotNull
   public static EnumEntries<ScreenOrientation> getEntries() {
      return entries;
   }
}
