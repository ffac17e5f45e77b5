/*
 * Reads the three CMP privacy keys from SharedPreferences into an immutable snapshot and turns it
 * into a GppDecision. fromPreferences collects raw values, fromValues normalizes them and flags
 * malformed input, and toDecision decodes the GPP string and maps the result together with the US
 * privacy string.
 */
package com.moloco.sdk.internal.gpp

import android.content.SharedPreferences

/**
 * Raw privacy values read from the CMP's SharedPreferences store.
 *
 * Reads do not create or mutate entries.
 */
internal data class CmpPrivacySnapshot(
    val gpp: String?,
    val sectionIds: List<Int>,
    val usPrivacy: String?,
    val malformedInput: Boolean = false,
) {
    fun toDecision(): GppDecision {
        // Malformed storage skips decoding entirely and maps a malformed reading instead.
        val reading = if (malformedInput) {
            GppReading.MalformedReading("invalid CMP storage value")
        } else {
            GppDecoder.decode(gpp, sectionIds)
        }
        return GppConsentMapper.mapReading(reading, usPrivacy)
    }

    companion object {
        const val GPP_HEADER_KEY = "IABGPP_HDR_GppString"
        const val GPP_SID_KEY = "IABGPP_GppSID"
        const val US_PRIVACY_KEY = "IABUSPrivacy_String"

        internal val knownKeys = setOf(GPP_HEADER_KEY, GPP_SID_KEY, US_PRIVACY_KEY)

        fun fromPreferences(preferences: SharedPreferences): CmpPrivacySnapshot {
            return fromValues(knownKeys.associateWith { key ->
                try {
                    preferences.getString(key, null)
                } catch (e: ClassCastException) {
                    // The section id list may also be stored as a single int.
                    if (key == GPP_SID_KEY) {
                        try {
                            // Reached only when the stored value exists but is not a string, so
                            // the default of 0 is not returned for a missing key.
                            preferences.getInt(key, 0)
                        } catch (e: ClassCastException) {
                            Unset
                        }
                    } else {
                        Unset
                    }
                }
            })
        }

        fun fromValues(values: Map<String, Any?>): CmpPrivacySnapshot {
            val rawHeader = values[GPP_HEADER_KEY]
            val gppString = (rawHeader as? String)?.takeIf { it.isNotBlank() }
            val rawSectionValue = values[GPP_SID_KEY]
            val sectionParts = when (rawSectionValue) {
                is Int -> listOf(rawSectionValue.toString())
                is String -> rawSectionValue.split('_')
                else -> emptyList()
            }
            val sectionIds = sectionParts.mapNotNull { it.trim().toIntOrNull() }
            // Any part that fails to parse makes the list malformed. For example, "1_x_7" gives
            // three parts but two ids, and an empty string gives one part and no ids. Ids below -1
            // and values of any other type, such as the Unset marker, are also malformed.
            val malformedSectionList = sectionIds.size != sectionParts.size ||
                sectionIds.any { it < -1 } ||
                rawSectionValue != null && rawSectionValue !is Int && rawSectionValue !is String
            val usPrivacyString = (values[US_PRIVACY_KEY] as? String)?.takeIf { it.isNotBlank() }
            // A header of the wrong type is always malformed, but section list problems count only
            // when a non-blank GPP string is present.
            val malformedInput = (
                rawHeader != null && rawHeader !is String
                ) ||
                (gppString != null && malformedSectionList)
            return CmpPrivacySnapshot(gppString, sectionIds, usPrivacyString, malformedInput)
        }

        // Marks a stored value of an unexpected type.
        private object Unset
    }
}
