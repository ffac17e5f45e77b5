package com.moloco.sdk.internal.publisher;

import org.jetbrains.annotations.NotNull;

public final class PublisherDefaultsKt {
   public static final int DEFAULT_SIZE = 2048;

   /**
    * Public helper to construct the default processor.
    */
   @NotNull
   public static final Base64GzippedBidProcessor createDefault() {
      return new MediationBidResponseProcessor();
   }
}
