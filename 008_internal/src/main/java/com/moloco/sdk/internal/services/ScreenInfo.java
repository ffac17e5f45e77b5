/*
 * Immutable value holder for display metrics: pixel and dp width and height, density, dpi and
 * per-axis dpi. Fields are public and final and are also reachable through getters and positional
 * componentN accessors. copy builds a new instance from all eight values, while equals, hashCode
 * and toString cover every field in the same order.
 */
package com.moloco.sdk.internal.services;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScreenInfo {
   /**
    * Pixel and dp sizes are stored side by side, and the constructor does not check that they
    * agree through density, so callers must pass consistent values.
    */
   public final int screenWidthPx;
   public final float screenWidthDp;
   public final int screenHeightPx;
   public final float screenHeightDp;
   /**
    * dpi is an integer while xdpi and ydpi are floats, so equals compares dpi exactly and the
    * per-axis values with Float.compare.
    */
   public final float density;
   public final int dpi;
   public final float xdpi;
   public final float ydpi;

   public ScreenInfo(int screenWidthPx, float screenWidthDp, int screenHeightPx, float screenHeightDp, float density, int dpi, float xdpi, float ydpi) {
      this.screenWidthPx = screenWidthPx;
      this.screenWidthDp = screenWidthDp;
      this.screenHeightPx = screenHeightPx;
      this.screenHeightDp = screenHeightDp;
      this.density = density;
      this.dpi = dpi;
      this.xdpi = xdpi;
      this.ydpi = ydpi;
   }

   public final int getScreenWidthPx() {
      return this.screenWidthPx;
   }

   public final float getScreenWidthDp() {
      return this.screenWidthDp;
   }

   public final int getScreenHeightPx() {
      return this.screenHeightPx;
   }

   public final float getScreenHeightDp() {
      return this.screenHeightDp;
   }

   public final float getDensity() {
      return this.density;
   }

   public final int getDpi() {
      return this.dpi;
   }

   public final float getXdpi() {
      return this.xdpi;
   }

   public final float getYdpi() {
      return this.ydpi;
   }

   /**
    * component1 through component8 return fields in constructor order, which destructuring relies
    * on; reordering the fields or parameters shifts every position.
    */
   public final int component1() {
      return this.screenWidthPx;
   }

   public final float component2() {
      return this.screenWidthDp;
   }

   public final int component3() {
      return this.screenHeightPx;
   }

   public final float component4() {
      return this.screenHeightDp;
   }

   public final float component5() {
      return this.density;
   }

   public final int component6() {
      return this.dpi;
   }

   public final float component7() {
      return this.xdpi;
   }

   public final float component8() {
      return this.ydpi;
   }

   /**
    * copy takes all eight values with no defaults here, so each call must restate the fields it
    * leaves unchanged.
    */
   @NotNull
   public final ScreenInfo copy(int screenWidthPx, float screenWidthDp, int screenHeightPx, float screenHeightDp, float density, int dpi, float xdpi, float ydpi) {
      return new ScreenInfo(screenWidthPx, screenWidthDp, screenHeightPx, screenHeightDp, density, dpi, xdpi, ydpi);
   }

   @NotNull
   public String toString() {
      return "ScreenInfo(screenWidthPx=" + this.screenWidthPx + ", screenWidthDp=" + this.screenWidthDp + ", screenHeightPx=" + this.screenHeightPx + ", screenHeightDp=" + this.screenHeightDp + ", density=" + this.density + ", dpi=" + this.dpi + ", xdpi=" + this.xdpi + ", ydpi=" + this.ydpi + ')';
   }

   /**
    * Folds each field in constructor order with multiplier 31; for example, a widthPx of 1080
    * starts the result at 1080, which then becomes 1080*31 plus the hash of widthDp, and so on,
    * with int arithmetic allowed to wrap.
    */
   public int hashCode() {
      int result = Integer.hashCode(this.screenWidthPx);
      result = result * 31 + Float.hashCode(this.screenWidthDp);
      result = result * 31 + Integer.hashCode(this.screenHeightPx);
      result = result * 31 + Float.hashCode(this.screenHeightDp);
      result = result * 31 + Float.hashCode(this.density);
      result = result * 31 + Integer.hashCode(this.dpi);
      result = result * 31 + Float.hashCode(this.xdpi);
      result = result * 31 + Float.hashCode(this.ydpi);
      return result;
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ScreenInfo)) {
         return false;
      } else {
         ScreenInfo otherInfo = (ScreenInfo)other;
         if (this.screenWidthPx != otherInfo.screenWidthPx) {
            return false;
         } else if (Float.compare(this.screenWidthDp, otherInfo.screenWidthDp) != 0) {
            return false;
         } else if (this.screenHeightPx != otherInfo.screenHeightPx) {
            return false;
         } else if (Float.compare(this.screenHeightDp, otherInfo.screenHeightDp) != 0) {
            return false;
         } else if (Float.compare(this.density, otherInfo.density) != 0) {
            return false;
         } else if (this.dpi != otherInfo.dpi) {
            return false;
         } else if (Float.compare(this.xdpi, otherInfo.xdpi) != 0) {
            return false;
         } else {
            return Float.compare(this.ydpi, otherInfo.ydpi) == 0;
         }
      }
   }
}
