package com.moloco.sdk.internal.gpp

import androidx.annotation.VisibleForTesting

/**
 * Reads a Global Privacy Platform string.
 *
 * A GPP string starts with a header segment and is followed by one segment for each section
 * listed in the header. Only the sections named in `sectionIdsInForce` are read.
 */
internal object GppDecoder {

    /**
     * Returns what the string says about the sections in force.
     * Malformed input gives a [GppReading.MalformedReading] instead of an exception.
     */
    fun decode(gppString: String?, sectionIdsInForce: List<Int>): GppReading {
        if (gppString.isNullOrBlank()) return GppReading.AbsentReading
        return try {
            val segments = gppString.trim().split('~')
            val sectionsInString = parseSectionIds(segments[0]) ?: return GppReading.UnsupportedReading
            if (sectionsInString.size != segments.size - 1) fail("header and section count differ")

            if (sectionIdsInForce.isEmpty()) return GppReading.SidMissingReading
            if (sectionIdsInForce.contains(0)) return GppReading.NotReadyReading
            if (sectionIdsInForce.contains(-1)) {
                if (sectionIdsInForce.any { it != -1 }) {
                    return GppReading.MalformedReading("section IDs in force list -1 with other sections")
                }
                return GppReading.NoApplicableUsReading
            }

            val inForceSections = sectionIdsInForce.filter { it > 0 }.distinct()
            val supportedInForceSections = inForceSections.filter {
                it == US_PRIVACY_SECTION_ID || it in SUPPORTED_SECTION_RANGE
            }
            val unsupportedInForceSections = inForceSections.filterNot {
                it == US_PRIVACY_SECTION_ID || it in SUPPORTED_SECTION_RANGE || it in LEGACY_SECTION_RANGE
            }
            // Only sections 1-5 are in force: no US section applies.
            if (supportedInForceSections.isEmpty() && unsupportedInForceSections.isEmpty()) {
                return GppReading.NoApplicableUsReading
            }

            if (supportedInForceSections.isEmpty()) {
                return GppReading.ParsedReading(
                    sections = emptyList(),
                    unsupportedSectionIds = emptyList(),
                    unknownSectionIds = unsupportedInForceSections
                )
            }
            buildReading(segments, sectionsInString, supportedInForceSections, unsupportedInForceSections)
        } catch (e: GppParseException) {
            GppReading.MalformedReading(e.message.orEmpty())
        }
    }

    private fun buildReading(
        segments: List<String>,
        sectionsInString: List<Int>,
        sectionsInForce: List<Int>,
        unknownSectionIds: List<Int>
    ): GppReading {
        val parsedSections = mutableListOf<GppSection>()
        val unsupportedSectionIds = mutableListOf<Int>()
        for (sectionId in sectionsInForce) {
            val position = sectionsInString.indexOf(sectionId)
            if (position < 0) fail("section $sectionId is in force but not in the string")
            val section = parseSection(sectionId, segments[position + 1])
            if (section == null) {
                // The section is in the string and in force, but in a version this decoder
                // does not read.
                unsupportedSectionIds += sectionId
            } else {
                parsedSections += section
            }
        }
        return GppReading.ParsedReading(parsedSections, unsupportedSectionIds, unknownSectionIds)
    }

    // ---- Header segment --------------------------------------------------------------
    // Type (6 bits, must be 3), version (6 bits), then the section ID list.

    /** Null when the header has a version this decoder does not read. */
    @VisibleForTesting
    internal fun parseSectionIds(header: String): List<Int>? {
        val bits = BitReader(header)
        if (bits.readBits(BITS_PER_CHAR) != GPP_HEADER_TYPE) fail("not a GPP header")
        if (bits.readBits(BITS_PER_CHAR) != GPP_VERSION) return null
        return bits.readSectionIds()
    }

    private fun parseSection(sectionId: Int, encoded: String): GppSection? = when {
        sectionId == US_PRIVACY_SECTION_ID -> parseUsPrivacy(encoded)
        sectionId in GPC_SECTION_RANGE -> parseGpcSection(sectionId, encoded)
        else -> parseLayoutSection(sectionId, encoded)
    }

    // ---- Section 6: US Privacy string ------------------------------------------------

    private fun parseUsPrivacy(encoded: String): GppSection? {
        if (encoded.length != US_PRIVACY_STRING_LENGTH) fail("section 6 is not a US Privacy string")
        // A US Privacy string starts with the version digit.
        if (encoded[0] != '1') return null
        // The third character is the sale opt-out.
        val saleOptOut = when (encoded[2]) {
            'Y' -> OptOutStatus.OPTED_OUT
            'N' -> OptOutStatus.DID_NOT_OPT_OUT
            '-' -> OptOutStatus.NOT_APPLICABLE
            else -> fail("section 6 has an invalid sale opt-out")
        }
        // A US Privacy string carries only the sale opt-out signal.
        return GppSection(
            id = US_PRIVACY_SECTION_ID,
            saleOptOut = saleOptOut,
            sharingOptOut = null,
            targetedAdvertisingOptOut = null,
            knownChildConsents = null,
            gpcEnabled = null
        )
    }

    // ---- Sections with a fixed bit-field layout --------------------------------------

    private fun parseLayoutSection(sectionId: Int, encoded: String): GppSection? {
        val segments = encoded.split('.') // trailing GPC segment is optional for some sections
        val core = BitReader(segments[0])
        val version = core.readBits(BITS_PER_CHAR)
        val layout = if (sectionId == USNAT_SECTION_ID) {
            // Section 7 has two layouts. Version 2 uses only the longer one; a version 1
            // string may have either length, so its length decides.
            if (version !in 1..2) return null
            val candidates = if (version == 2) {
                listOf(USNAT_V2_LAYOUT)
            } else {
                listOf(USNAT_V1_LAYOUT, USNAT_V2_LAYOUT)
            }
            candidates.firstOrNull { core.isLengthValid(it.bitLength) }
                ?: fail("section 7 is not a usnat v1 or v2 length")
        } else {
            // The other sections have one layout, for version 1.
            if (version != CORE_VERSION) return null
            val stateLayout = LAYOUTS.getValue(sectionId)
            core.checkLength(stateLayout.bitLength, sectionId)
            stateLayout
        }
        val saleOptOut = core.readOptOut(layout.saleOptOutOffset, sectionId)
        val sharingOptOut = layout.sharingOptOutOffset?.let { core.readOptOut(it, sectionId) }
        val targetedOptOut =
            layout.targetedAdvertisingOptOutOffset?.let { core.readOptOut(it, sectionId) }
        // Known-child consents are 2-bit fields, one after another.
        val knownChildConsents = layout.knownChildOffset?.let { offset ->
            List(layout.knownChildCount) { index -> core.readConsent(offset + (index * 2), sectionId) }
        }
        // The GPC segment, when present, follows the core segment.
        val gpcEnabled = if (layout.hasGpc) segments.getOrNull(1)?.let { readGpcFlag(it, sectionId) } else null
        return GppSection(
            id = sectionId,
            saleOptOut = saleOptOut,
            sharingOptOut = sharingOptOut,
            targetedAdvertisingOptOut = targetedOptOut,
            knownChildConsents = knownChildConsents,
            gpcEnabled = gpcEnabled
        )
    }

    // ---- Sections 24–27: header, core and sub-section segments -----------------------

    private fun parseGpcSection(sectionId: Int, encoded: String): GppSection? {
        val segments = encoded.split('.')
        // The first segment is a header of its own: the section ID, a version and a
        // sub-section ID list.
        val header = BitReader(segments[0])
        if (header.readBits(BITS_PER_CHAR) != sectionId) fail("section $sectionId has a different section ID inside")
        if (header.readBits(BITS_PER_CHAR) != CORE_VERSION) return null
        val sectionIds = header.readSectionIds()

        val core = BitReader(
            segments.getOrNull(1) ?: fail("section $sectionId has no core segment")
        )
        val isRegionalGpc = sectionId == GPC_SECTION_ID
        // Section 24's core segment is 22 bits long, the others' 24.
        core.checkLength(if (isRegionalGpc) 22 else 24, sectionId)
        val saleOptOut = core.readOptOut(16, sectionId)
        // These sections carry no sharing opt-out.
        val sharingOptOut: OptOutStatus? = null
        val targetedOptOut = core.readOptOut(18, sectionId)
        // Only sections 25–27 carry a known-child consent.
        val knownChildConsents: List<ConsentStatus>? =
            if (isRegionalGpc) {
                null
            } else {
                listOf(core.readConsent(20, sectionId))
            }
        // Section 24 has a GPC segment when its header lists sub-section 1.
        val gpcEnabled = if (isRegionalGpc && 1 in sectionIds) {
            val gpcSegment = segments.getOrNull(sectionIds.indexOf(1) + 2)
                ?: fail("section $sectionId lists GPC but has none")
            readGpcFlag(gpcSegment, sectionId)
        } else {
            null
        }
        return GppSection(
            id = sectionId,
            saleOptOut = saleOptOut,
            sharingOptOut = sharingOptOut,
            targetedAdvertisingOptOut = targetedOptOut,
            knownChildConsents = knownChildConsents,
            gpcEnabled = gpcEnabled
        )
    }

    /** Reads a GPC sub-section: a 2-bit sub-section type, which must be 1, then the GPC bit. */
    private fun readGpcFlag(encoded: String, sectionId: Int): Boolean {
        val bits = BitReader(encoded)
        bits.checkLength(3, sectionId)
        val subsectionType = bits.readBits(2)
        if (subsectionType != 1) fail("section $sectionId has an unknown sub-section")
        return bits.readBits(1) == 1
    }

    // Stops parsing; `decode` turns it into a MalformedReading.
    private fun fail(reason: String): Nothing = throw GppParseException(reason)

    private class GppParseException(message: String) : Exception(message)

    private class SectionLayout(
        val bitLength: Int,
        val saleOptOutOffset: Int,
        val sharingOptOutOffset: Int?,
        val targetedAdvertisingOptOutOffset: Int?,
        val knownChildOffset: Int?,
        val knownChildCount: Int,
        val hasGpc: Boolean
    )

    /** Reads Base64 characters as one bit sequence, 6 bits per character. */
    private class BitReader(encoded: String) {
        private val bits = BooleanArray(encoded.length * BITS_PER_CHAR)
        private var position = 0

        init {
            var group = 0
            for (char in encoded) {
                val value = when (char) {
                    in 'A'..'Z' -> char - 'A'
                    in 'a'..'z' -> char - 'a' + 26
                    in '0'..'9' -> char - '0' + 52
                    // The URL-safe and standard Base64 alphabets have the same two accepted forms.
                    '-', '+' -> 62
                    '_', '/' -> 63
                    else -> fail("invalid character")
                }
                for (bit in 0 until BITS_PER_CHAR) {
                    bits[group * BITS_PER_CHAR + bit] = ((value shr (BITS_PER_CHAR - 1 - bit)) and 1) == 1
                }
                group += 1
            }
        }

        fun readFibonacci(): Int {
            var value = 0
            var a = 1
            var b = 2
            var previousBit = 0
            repeat(MAX_FIBONACCI_BITS) {
                val bit = readBits(1)
                if (bit == 1 && previousBit == 1) return value
                if (bit == 1) value += a
                val next = a + b
                a = b
                b = next
                previousBit = bit
            }
            fail("Fibonacci integer too long")
        }

        fun isLengthValid(dataBits: Int): Boolean {
            // The data may be padded to whole 6-bit groups, or to whole bytes and then to whole
            // 6-bit groups. All padding bits must be zero.
            val dataGroups = (dataBits + BITS_PER_CHAR - 1) / BITS_PER_CHAR
            val multiByteGroups = (((dataBits + Byte.SIZE_BITS - 1) / Byte.SIZE_BITS) * Byte.SIZE_BITS + BITS_PER_CHAR - 1) / BITS_PER_CHAR
            if (bits.size / BITS_PER_CHAR != dataGroups &&
                bits.size / BITS_PER_CHAR != multiByteGroups
            ) {
                return false
            }
            for (i in dataBits until bits.size) {
                if (bits[i]) return false
            }
            return true
        }

        fun checkLength(dataBits: Int, sectionId: Int) {
            if (!isLengthValid(dataBits)) fail("section $sectionId is not the length its layout defines")
        }

        fun readBits(width: Int): Int {
            if (position + width > bits.size) fail("too short")
            var value = 0
            repeat(width) {
                value = (value shl 1) or if (bits[position++]) 1 else 0
            }
            return value
        }

        fun readOptOut(offset: Int, sectionId: Int): OptOutStatus = when (readAt(offset)) {
            0 -> OptOutStatus.NOT_APPLICABLE
            1 -> OptOutStatus.OPTED_OUT
            2 -> OptOutStatus.DID_NOT_OPT_OUT
            else -> fail("section $sectionId has an invalid opt-out value")
        }

        fun readConsent(offset: Int, sectionId: Int): ConsentStatus = when (readAt(offset)) {
            0 -> ConsentStatus.NOT_APPLICABLE
            1 -> ConsentStatus.NO_CONSENT
            2 -> ConsentStatus.CONSENT
            else -> fail("section $sectionId has an invalid consent value")
        }

        /**
         * Reads a section ID list: a 12-bit count, then for each entry a range flag and one
         * (single ID) or two (range) Fibonacci-coded offsets from the previous ID.
         */
        fun readSectionIds(): List<Int> {
            val ids = mutableListOf<Int>()
            var lastId = 0
            repeat(readBits(12)) {
                val id = if (readBits(1) == 0) {
                    lastId + readFibonacci()
                } else {
                    val startId = lastId + readFibonacci()
                    lastId = startId + readFibonacci()
                    if (lastId > MAX_SECTION_ID) fail("section range too large")
                    if (startId <= lastId) ids += startId..lastId
                    null
                } ?: lastId
                if (id > MAX_SECTION_ID) fail("section ID too large")
                if (id != lastId) ids += id
                lastId = id
            }
            return ids
        }

        private fun readAt(offset: Int): Int {
            position = offset
            return readBits(2)
        }
    }

    private const val BITS_PER_CHAR = 6
    // The GPP header type, and the version this decoder reads in the header and in the sections.
    private const val GPP_HEADER_TYPE = 3
    private const val GPP_VERSION = 1
    private const val CORE_VERSION = 1
    private const val US_PRIVACY_SECTION_ID = 6
    private const val USNAT_SECTION_ID = 7
    // Sections read besides section 6.
    private val SUPPORTED_SECTION_RANGE = 7..27
    // In-force sections in this range are neither read nor reported as unknown.
    private val LEGACY_SECTION_RANGE = 1..5
    // Sections whose segments start with a header of their own.
    private val GPC_SECTION_RANGE = 24..27
    private const val GPC_SECTION_ID = 24
    private const val MAX_SECTION_ID = 1000
    private const val MAX_FIBONACCI_BITS = 24

    // A US Privacy string is exactly 4 chars.
    private const val US_PRIVACY_STRING_LENGTH = 4

    // Section 7, shorter layout. Offsets are absolute bit offsets from the start of the
    // core segment.
    private val USNAT_V1_LAYOUT = SectionLayout(
        bitLength = 60,
        saleOptOutOffset = 6 + 12,
        sharingOptOutOffset = 6 + 14,
        targetedAdvertisingOptOutOffset = 6 + 16,
        knownChildOffset = 48,
        knownChildCount = 2,
        hasGpc = true
    )

    // Section 7, longer layout.
    private val USNAT_V2_LAYOUT = SectionLayout(
        bitLength = 70,
        saleOptOutOffset = 6 + 12,
        sharingOptOutOffset = 6 + 14,
        targetedAdvertisingOptOutOffset = 6 + 16,
        knownChildOffset = 56,
        knownChildCount = 3,
        hasGpc = true
    )

    // Layouts of sections 8–23, keyed by section ID.
    private val LAYOUTS = mapOf(
        8 to SectionLayout(
            bitLength = 46,
            saleOptOutOffset = 12,
            sharingOptOutOffset = 14,
            targetedAdvertisingOptOutOffset = null,
            knownChildOffset = 34,
            knownChildCount = 2,
            hasGpc = true
        ),
        9 to SectionLayout(
            bitLength = 40,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 1,
            hasGpc = false
        ),
        10 to SectionLayout(
            bitLength = 38,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 30,
            knownChildCount = 1,
            hasGpc = true
        ),
        11 to SectionLayout(
            bitLength = 42,
            saleOptOutOffset = 14,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 16,
            knownChildOffset = 34,
            knownChildCount = 1,
            hasGpc = false
        ),
        12 to SectionLayout(
            bitLength = 44,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 3,
            hasGpc = true
        ),
        13 to SectionLayout(
            bitLength = 46,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 3,
            hasGpc = false
        ),
        14 to SectionLayout(
            bitLength = 46,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 3,
            hasGpc = true
        ),
        15 to SectionLayout(
            bitLength = 52,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 38,
            knownChildCount = 3,
            hasGpc = true
        ),
        16 to SectionLayout(
            bitLength = 42,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 1,
            hasGpc = true
        ),
        17 to SectionLayout(
            bitLength = 52,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 34,
            knownChildCount = 5,
            hasGpc = true
        ),
        18 to SectionLayout(
            bitLength = 42,
            saleOptOutOffset = 14,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 16,
            knownChildOffset = 34,
            knownChildCount = 1,
            hasGpc = true
        ),
        19 to SectionLayout(
            bitLength = 42,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 1,
            hasGpc = true
        ),
        20 to SectionLayout(
            bitLength = 46,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 3,
            hasGpc = true
        ),
        21 to SectionLayout(
            bitLength = 54,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 36,
            knownChildCount = 5,
            hasGpc = true
        ),
        22 to SectionLayout(
            bitLength = 42,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 1,
            hasGpc = true
        ),
        23 to SectionLayout(
            bitLength = 42,
            saleOptOutOffset = 12,
            sharingOptOutOffset = null,
            targetedAdvertisingOptOutOffset = 14,
            knownChildOffset = 32,
            knownChildCount = 1,
            hasGpc = true
        )
    )

}
