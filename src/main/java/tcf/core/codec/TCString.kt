/*
 * encode() feeds fixed-width fields to a BitWriter, which appends '0'/'1' characters and then maps
 * each 6 bits to one alphabet character. decode() reads the same fields back from a BitReader,
 * which expands each character into 6 bits and advances a position. Both must list the fields in
 * the same order and widths, or every later field shifts. decode() fills a given model in place
 * and adds to its id sets rather than clearing them.
 */
package tcf.core.codec

import app.tcf.restrictions.IntIdSet
import app.tcf.restrictions.PurposeRestriction
import app.tcf.restrictions.RestrictionType
import app.tcf.restrictions.SegmentType
import com.usercentrics.sdk.services.iabtcf.core.StringOrNumber
import com.usercentrics.sdk.services.iabtcf.core.TCModel
import com.usercentrics.sdk.services.iabtcf.core.errors.TCModelError

/**
 * Encodes and decodes TC strings (IAB TCF v2): segments joined by '.', each a bit string in
 * base64url without padding. The core segment comes first; a vendors-disclosed segment follows when
 * the model lists disclosed vendors.
 */
object TCString {
    /**
     * A character's index is its 6-bit value, so 'A' is 0 and '_' is 63.
     */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun encode(tcModel: TCModel): String {
        val core = BitWriter()
        core.int(tcModel.version, 6)
        // 36 bits hold values up to 68,719,476,735, so the test's 16,000,000,000 fits.
        core.long(tcModel.created, 36)
        core.long(tcModel.lastUpdated, 36)
        core.int(tcModel.cmpId.toInt(), 12)
        core.int(tcModel.cmpVersion.toInt(), 12)
        core.int(tcModel.consentScreen, 6)
        core.letters(tcModel.consentLanguage)
        // A missing vendor list version is written as 0.
        core.int(tcModel.vendorListVersion?.toInt() ?: 0, 12)
        core.int(tcModel.policyVersion, 6)
        core.bool(tcModel.isServiceSpecific)
        core.bool(tcModel.userNonStandardStacks)
        core.fixed(tcModel.specialFeatureOptins, 12)
        core.fixed(tcModel.purposeConsents, 24)
        core.fixed(tcModel.purposeLegitimateInterests, 24)
        core.bool(tcModel.purposeOneTreatment)
        core.letters(tcModel.publisherCountryCode)
        core.vendors(tcModel.vendorConsents)
        core.vendors(tcModel.vendorLegitimateInterests)
        val restrictions = tcModel.publisherRestrictions.listRestrictions()
        // The count goes first so decode knows how many entries follow. Each entry is a 6-bit
        // purpose id (null written as 0), a 2-bit type and a range list of its vendor ids.
        core.int(restrictions.size, 12)
        restrictions.forEach {
            core.int(it.purposeId ?: 0, 6)
            core.int(it.restrictionType.value, 2)
            core.ranges(tcModel.publisherRestrictions.getVendorIds(it))
        }
        val segments = mutableListOf(core.toBase64())
        // The second segment starts with its 3-bit type so decode can tell it apart from other
        // segments.
        if (!tcModel.isServiceSpecific && tcModel.vendorsDisclosed.maxId > 0) {
            val disclosed = BitWriter()
            disclosed.int(SegmentType.VENDORS_DISCLOSED.value, 3)
            disclosed.vendors(tcModel.vendorsDisclosed)
            segments.add(disclosed.toBase64())
        }
        return segments.joinToString(".")
    }

    /**
     * Fills [tcModel] (or a new model) from the segments of [encodedString].
     */
    fun decode(encodedString: String, tcModel: TCModel?): TCModel {
        val model = tcModel ?: TCModel()
        // Index 0 is always read as the core segment. Later segments are picked by their 3-bit
        // type, and any type other than the two handled is skipped.
        encodedString.split(".").forEachIndexed { index, segment ->
            val reader = BitReader(segment)
            if (index == 0) {
                model.version = reader.int(6)
                // The version is already stored when this throws, so a model passed in is left
                // partly filled.
                if (model.version != 2) throw TCModelError("version", model.version, "only version 2 is supported")
                model.created = reader.long(36)
                model.lastUpdated = reader.long(36)
                model.cmpId = StringOrNumber.Int(reader.int(12))
                model.cmpVersion = StringOrNumber.Int(reader.int(12))
                model.consentScreen = reader.int(6)
                model.consentLanguage = reader.letters()
                // Always stored as an Int, even if the model held a String version before.
                model.vendorListVersion = StringOrNumber.Int(reader.int(12))
                model.policyVersion = reader.int(6)
                model.isServiceSpecific = reader.bool()
                model.userNonStandardStacks = reader.bool()
                reader.fixed(model.specialFeatureOptins, 12)
                reader.fixed(model.purposeConsents, 24)
                reader.fixed(model.purposeLegitimateInterests, 24)
                model.purposeOneTreatment = reader.bool()
                model.publisherCountryCode = reader.letters()
                reader.vendors(model.vendorConsents)
                reader.vendors(model.vendorLegitimateInterests)
                // Each restriction read here is added once for every vendor id in its range list.
                repeat(reader.int(12)) {
                    val restriction = PurposeRestriction(reader.int(6), RestrictionType.fromValue(reader.int(2)))
                    reader.ranges().forEach { model.publisherRestrictions.addVendor(it, restriction) }
                }
            } else {
                when (reader.int(3)) {
                    SegmentType.VENDORS_DISCLOSED.value -> reader.vendors(model.vendorsDisclosed)
                    SegmentType.VENDORS_ALLOWED.value -> reader.vendors(model.vendorsAllowed)
                }
            }
        }
        return model
    }

    /**
     * A String value is parsed with toInt(), which throws NumberFormatException if it is not a
     * decimal number.
     */
    private fun StringOrNumber.toInt(): Int = when (this) {
        is StringOrNumber.Int -> value
        else -> (this as StringOrNumber.String).value.toInt()
    }

    private class BitWriter {
        private val bits = StringBuilder()

        fun long(value: Long, length: Int) {
            // Writes the most significant bit first and keeps only the low length bits. For
            // example, 5 with length 6 appends "000101", and any higher bits are dropped.
            for (i in length - 1 downTo 0) bits.append(if ((value shr i) and 1L == 1L) '1' else '0')
        }

        fun int(value: Int, length: Int) = long(value.toLong(), length)

        fun bool(value: Boolean) = int(if (value) 1 else 0, 1)

        fun letters(value: String) {
            val upper = value.toUpperCase()
            // Each letter becomes its offset from 'A', so "de" is uppercased and written as 3 and
            // 4. Only the first two characters are used.
            int(upper[0] - 'A', 6)
            int(upper[1] - 'A', 6)
        }

        fun fixed(set: IntIdSet, length: Int) {
            // The bit for id 1 comes first, and ids above length are not written.
            for (id in 1..length) bool(set.contains(id))
        }

        /** A vendor section: MaxVendorId, then a bit field or ranges, whichever is shorter. */
        fun vendors(set: IntIdSet) {
            val ids = (1..set.maxId).filter { set.contains(it) }
            int(set.maxId, 16)
            // Range cost is a 12-bit count plus 17 bits per single id or 33 per run, compared with
            // maxId bits for a bit field. With maxId 755 and ids {8, 21, 755}, that is 63 < 755,
            // so ranges are used. With maxId 21 and id {21}, it is 29, so the bit field is used.
            val rangeBits = 12 + groups(ids).sumBy { if (it.first == it.last) 17 else 33 }
            if (rangeBits < set.maxId) {
                bool(true)
                ranges(ids)
            } else {
                bool(false)
                for (id in 1..set.maxId) bool(set.contains(id))
            }
        }

        fun ranges(ids: List<Int>) {
            val groups = groups(ids)
            int(groups.size, 12)
            groups.forEach {
                bool(it.first != it.last)
                int(it.first, 16)
                if (it.first != it.last) int(it.last, 16)
            }
        }

        private fun groups(ids: List<Int>): List<IntRange> {
            val result = mutableListOf<IntRange>()
            ids.sorted().forEach { id ->
                val last = result.lastOrNull()
                // Extends the last run when id follows it directly; otherwise starts a new one.
                // For example, [3, 1, 2, 5] becomes 1..3 and 5..5. A repeated id starts its own
                // single-id group.
                if (last != null && last.last + 1 == id) result[result.size - 1] = last.first..id else result.add(id..id)
            }
            return result
        }

        fun toBase64(): String {
            // Pads to whole bytes first, then to whole 6-bit characters: 10 bits become 16, then
            // 18, which is three characters.
            while (bits.length % 8 != 0) bits.append('0')
            while (bits.length % 6 != 0) bits.append('0')
            return bits.chunked(6).joinToString("") { ALPHABET[it.toInt(2)].toString() }
        }
    }

    private class BitReader(encoded: String) {
        private val bits = encoded.map { char ->
            val index = ALPHABET.indexOf(char)
            if (index < 0) throw TCModelError("decode", encoded, "not a base64url TC string")
            // Turns each character back into its 6-bit value with leading zeros, so 'C' (index 2)
            // becomes "000010".
            index.toString(2).padStart(6, '0')
        }.joinToString("")
        private var position = 0

        fun long(length: Int): Long {
            // Reading past the end of the bits makes substring throw
            // StringIndexOutOfBoundsException.
            val value = bits.substring(position, position + length).toLong(2)
            position += length
            return value
        }

        fun int(length: Int): Int = long(length).toInt()

        fun bool(): Boolean = int(1) == 1

        /**
         * Mirrors BitWriter.letters: 3 and 4 give "DE".
         */
        fun letters(): String = "${'A' + int(6)}${'A' + int(6)}"

        fun fixed(set: IntIdSet, length: Int) {
            for (id in 1..length) if (bool()) set.add(id)
        }

        fun vendors(set: IntIdSet) {
            val maxId = int(16)
            // A true flag means a range list follows. Otherwise maxId single bits follow, with id
            // 1 first.
            if (bool()) {
                ranges().forEach { set.add(it) }
            } else {
                for (id in 1..maxId) if (bool()) set.add(id)
            }
        }

        fun ranges(): List<Int> {
            val ids = mutableListOf<Int>()
            repeat(int(12)) {
                val isRange = bool()
                val start = int(16)
                // A range adds every id from start to the 16-bit end, both included.
                if (isRange) ids.addAll(start..int(16)) else ids.add(start)
            }
            return ids
        }
    }
}
