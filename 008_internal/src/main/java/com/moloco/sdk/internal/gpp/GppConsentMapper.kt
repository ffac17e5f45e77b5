package com.moloco.sdk.internal.gpp

/**
 * Maps a decoded [GppReading] to a [ConsentResult].
 */
internal object GppConsentMapper {

    /**
     * Map a reading to a consent result.
     *
     * @param reading the decode result.
     * @param legacyUsPrivacy legacy US Privacy string, read when the GPP string is absent or no
     * US section applies.
     */
    fun mapReading(reading: GppReading, legacyUsPrivacy: String?): ConsentResult = when (reading) {
        GppReading.AbsentReading -> mapLegacyUsPrivacy(legacyUsPrivacy, "absent")
        GppReading.NoApplicableUsReading -> mapLegacyUsPrivacy(legacyUsPrivacy, "no_applicable_us")

        // A GPP string that cannot be read fails closed.
        GppReading.SidMissingReading -> ConsentResult(null, true, "sid_missing")
        GppReading.NotReadyReading -> ConsentResult(null, true, "not_ready")
        GppReading.UnsupportedReading -> ConsentResult(null, true, "unsupported")
        is GppReading.MalformedReading -> ConsentResult(null, true, "malformed")

        is GppReading.ParsedReading -> map(reading)
    }

    private fun map(reading: GppReading.ParsedReading): ConsentResult {
        val sections = reading.sections

        // Sale and sharing opt-outs of every parsed section; absent ones are dropped.
        val knownOptOutStatuses = sections.flatMap { listOfNotNull(it.saleOptOut, it.sharingOptOut) }
        // An explicit opt-out, or GPC set in any section.
        val negativeSignal = knownOptOutStatuses.contains(OptOutStatus.OPTED_OUT) ||
            sections.any { it.gpcEnabled == true }
        val negativeDoNotSell = if (negativeSignal) true else null

        if (reading.unknownSectionIds.isNotEmpty()) {
            return ConsentResult(negativeDoNotSell, true, "unknown_section")
        }
        if (reading.unsupportedSectionIds.isNotEmpty()) {
            return ConsentResult(negativeDoNotSell, true, "unsupported")
        }

        val doNotSell = when {
            negativeSignal -> true
            knownOptOutStatuses.contains(OptOutStatus.DID_NOT_OPT_OUT) -> false
            else -> null
        }
        // Also restricted by a targeted advertising opt-out or a withheld known-child consent.
        val requireValidData = negativeSignal || sections.any {
            it.targetedAdvertisingOptOut == OptOutStatus.OPTED_OUT ||
                it.knownChildConsents?.contains(ConsentStatus.NO_CONSENT) == true
        }
        return ConsentResult(doNotSell, requireValidData, "valid")
    }

    /**
     * A legacy US Privacy string is four characters: the version digit first and the sale
     * opt-out third, e.g. `1YNN`.
     */
    private fun mapLegacyUsPrivacy(value: String?, reason: String): ConsentResult {
        val willSell = if (
            value != null &&
            value.length == US_PRIVACY_STRING_LENGTH &&
            value[0] == US_PRIVACY_VERSION
        ) {
            when (value[2]) {
                'Y' -> true
                'N' -> false
                else -> null
            }
        } else {
            null
        }
        return ConsentResult(
            doNotSell = willSell,
            requireValidData = willSell == true,
            reason = reason
        )
    }

    private const val US_PRIVACY_VERSION = '1'
    private const val US_PRIVACY_STRING_LENGTH = 4
}
