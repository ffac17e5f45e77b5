/*
 * A suspending provider that returns AdPrivacyData when invoked.
 */
package com.moloco.sdk.adapter

public interface AdPrivacyService {
     public suspend operator fun invoke(): AdPrivacyData
}
