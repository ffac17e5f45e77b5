/*
 * Converts a SignalSource and its nested details into a BidSignal by copying the name, the
 * timestamp and six detail fields.
 */
package com.moloco.sdk.internal.ilrd;

import com.moloco.sdk.internal.services.bidtoken.providers.BidSignal;

import org.jetbrains.annotations.NotNull;

public final class BidTokenSignalKt {
   /** Converts a SignalSource into a BidSignal. */
   @NotNull
   public static final BidSignal toSignal(@NotNull SignalSource source) {
      // Details are read once and supply revenue, currency, precision, network, ad format and ad
      // unit id, in that order.
      SignalSource.Details details = source.getDetails();
      return new BidSignal(
         source.getName(), source.getTimestamp(), details.getRevenue(), details.getCurrency(), details.getPrecision(), details.getNetwork(), details.getAdFormat(), details.getAdUnitId()
      );
   }

   /**
    * Alias that delegates to toSignal, so both calls produce identical results.
    */
   public static final BidSignal fromSource(@NotNull SignalSource source) {
      return toSignal(source);
   }
}
