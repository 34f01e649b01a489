/*
 * Decodes a hex-encoded EPC tag into a DecodedEpc. It checks the length and hex digits, picks a
 * bit length from the header byte, and turns the hex into a zero-padded bit string. It then slices
 * fields at fixed bit offsets for each scheme. GID-96 returns early; other headers read the
 * filter, partition and company prefix, then branch to GIAI, to SSCC, or to the path shared by
 * SGTIN, SGLN and GRAI. Each rejection throws EpcDecodeFailure with a message key, and decoded
 * builds both URIs.
 */
package eu.milerio.inspector

import java.math.BigInteger
import java.util.Locale

object StandardEpcDecoder {
    fun decode(input: String): DecodedEpc {
        // Accepts an even count from 2 up to 52 characters, which is the longest packed form
        // allowed below.
        validate(input.length in 2..52 && input.length % 2 == 0, "invalidLength")
        validate(input.all { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }, "invalidHex")
        val hex = input.uppercase()
        val header = hex.take(2).toInt(16)
        val bitLength = when (header) {
            in 0x30..0x35 -> 96; 0x36 -> 198; 0x37 -> 170; 0x38 -> 202; 0x39 -> 195
            else -> throw EpcDecodeFailure("unsupportedScheme")
        }
        // Accept both byte-aligned and word-aligned encodings of the same tag.
        val canonicalRawLength = ((bitLength + 7) / 8) shl 1
        // Example for header 0x36: 198 bits give 25 bytes, or 50 hex digits, raw, and 13 16-bit
        // words, or 52 digits, packed; for 96 bits both forms are 24 digits.
        val canonicalPackedLength = ((bitLength + 15) / 16) shl 2
        validate(
            hex.length == canonicalRawLength || hex.length == canonicalPackedLength,
            "invalidLength",
        )
        // toString(2) drops leading zeros, so padding back to four bits per hex digit keeps every
        // bit offset fixed.
        val bits = BigInteger(hex, 16).toString(2)
            .padStart(hex.length shl 2, '0')
        // Bits past bitLength come only from the byte or word rounding and must all be zero.
        validate(bits.drop(bitLength).all { it == '0' }, "invalidPadding")
        val payload = bits.take(bitLength)

        if (header == 0x35) {
            // GID-96 has no partition: bits 8 to 36, 36 to 60 and 60 to the end are read as plain
            // unsigned numbers.
            val manager = payload.substring(8, 36).toLong(2).toString()
            val objectClass = payload.substring(36, 60).toLong(2).toString()
            val serial = payload.substring(60).toLong(2).toString()
            return decoded(
                hex, bits, bitLength, "GID-96", "$manager.$objectClass.$serial",
                extension = serial,
                decoderFacts = mapOf(
                    "decoder_manager" to manager, "decoder_object" to objectClass,
                ),
            )
        }

        // Filter and partition are three bits each after the 8-bit header.
        val filter = payload.substring(8, 11).toInt(2)
        val partition = payload.substring(11, 14).toInt(2)
        // A three-bit field can hold 7, which has no row in the width table below.
        validate(partition in 0..6, "invalidPartition")
        // Partition 0 gives 12 company digits, and partition 6 gives 6.
        val companyDigits = 12 - partition
        // Bit width of the company prefix for each partition value.
        val companyBits = intArrayOf(40, 37, 34, 30, 27, 24, 20)[partition]
        val companyEnd = 14 + companyBits
        val companyPrefix = decimal(payload.substring(14, companyEnd), companyDigits)
        val family = when (header) {
            // Header values are in decimal here; 48 and 54 fall through else to SGTIN.
            49 -> "SSCC"; 50, 57 -> "SGLN"; 51, 55 -> "GRAI"
            52, 56 -> "GIAI"; else -> "SGTIN"
        }
        val scheme = "$family-$bitLength"
        if (family == "GIAI") {
            // Header 52 carries a numeric serial; header 56 carries 7-bit characters, up to 30
            // minus the company digits.
            val serial = if (header == 52) {
                BigInteger(payload.substring(companyEnd), 2).toString()
            } else {
                string(payload.substring(companyEnd), 30 - companyDigits)
            }
            return decoded(
                hex, bits, bitLength, scheme, "$companyPrefix.${uri(serial)}", filter,
                partition, companyPrefix, serial, "decoder_asset_reference",
                idType = "GIAI", fullNumber = companyPrefix + serial,
            )
        }
        val sgln = family == "SGLN"; val grai = family == "GRAI"; val sscc = family == "SSCC"
        // Company plus reference bits end at a fixed offset whatever the partition, so only the
        // split point between them moves.
        val referenceEnd = when {
            sscc -> 72; sgln -> 55; else -> 58
        }
        val referenceDigits = when {
            // These are the total digits of company plus reference; for example, SGTIN with
            // partition 5 has 7 company digits and 13 - 7 = 6 reference digits.
            sscc -> 17; !sgln && !grai -> 13; else -> 12
        }
        val reference = decimal(payload.substring(companyEnd, referenceEnd), referenceDigits - companyDigits)
        if (sscc) {
            // SSCC bits from 72 to the end are reserved and must be zero.
            validate(payload.substring(72).all { it == '0' }, "invalidReservedBits")
            // The first reference digit moves before the company prefix: company 0614141 and
            // reference 1234567890 give base 10614141234567890, and the check digit is appended to
            // that.
            val base = reference.first() + companyPrefix + reference.drop(1)
            val checkDigit = EpcDecoder.checkDigit(base)
            return decoded(
                hex, bits, bitLength, scheme, "$companyPrefix.$reference", filter,
                partition, companyPrefix, reference, "decoder_sscc_reference",
                idType = "SSCC-18", fullNumber = base + checkDigit, checkDigit = checkDigit,
            )
        }
        // Headers 54, 55 and 57 hold character serials or extensions that start after the
        // reference; all other headers read the remaining bits as a number.
        val tail = when (header) {
            54 -> string(payload.substring(58), 20)
            55 -> string(payload.substring(58), 16)
            57 -> string(payload.substring(55), 20)
            else -> payload.substring(referenceEnd).toLong(2).toString()
        }
        // GLN and GRAI keep company then reference, while GTIN moves the reference's first digit
        // to the front, as SSCC does.
        val base = if (sgln || grai) companyPrefix + reference
        else reference.first() + companyPrefix + reference.drop(1)
        val checkDigit = EpcDecoder.checkDigit(base)
        // Only GRAI appends its serial to the full number.
        val fullNumber = base + checkDigit + if (grai) tail else ""
        // For SGLN the tail goes into decoderFacts instead of extension.
        return decoded(
            hex, bits, bitLength, scheme, "$companyPrefix.$reference.${uri(tail)}", filter,
            partition, companyPrefix, reference,
            referenceKey = if (sgln) "decoder_location" else if (grai) "decoder_asset_type" else "decoder_item",
            extension = if (sgln) null else tail,
            idType = if (sgln) "GLN-13" else if (grai) "GRAI" else "GTIN-14",
            fullNumber = fullNumber, checkDigit = checkDigit,
            decoderFacts = if (sgln) mapOf("decoder_extension" to tail) else emptyMap(),
        )
    }

    private fun validate(condition: Boolean, message: String) {
        if (!condition) throw EpcDecodeFailure(message)
    }

    /**
     * Rejects values that need more than width decimal digits and left-pads with zeros; width 0
     * returns an empty string and accepts only an all-zero field.
     */
    private fun decimal(value: String, width: Int): String {
        val number = BigInteger(value, 2)
        validate(number < BigInteger.TEN.pow(width), "decimalOverflow")
        return if (width == 0) "" else number.toString().padStart(width, '0')
    }

    // Decodes up to maxLength 7-bit characters; zero characters may only appear as trailing padding.
    private fun string(value: String, maxLength: Int): String {
        val result = StringBuilder()
        var terminated = false
        for (index in 0 until maxLength) {
            // Each character is the next seven bits, most significant bit first.
            val code = value.substring(index * 7, index * 7 + 7).toInt(2)
            // A zero code ends the string, so any later nonzero code fails the padding check.
            if (code == 0) { terminated = true; continue }
            validate(!terminated, "nonzeroStringPadding")
            validate(
                code in 0x21..0x22 || code in 0x25..0x3F || code in 0x41..0x5A ||
                    code == 0x5F || code in 0x61..0x7A,
                "invalidCharacter",
            )
            result.append(code.toChar())
        }
        // Bits after the last character slot must also be zero.
        validate(value.drop(maxLength * 7).all { it == '0' }, "nonzeroStringPadding")
        validate(result.isNotEmpty(), "emptySerial")
        return result.toString()
    }

    /**
     * Percent-encodes the listed characters with uppercase hex, so '/' becomes %2F; other
     * characters pass through unchanged.
     */
    private fun uri(value: String) = value.map { character ->
        if (character in "\"%&/<>?") "%" + character.code.toString(16).uppercase(Locale.ROOT)
        else character.toString()
    }.joinToString("")

    private fun decoded(
        hex: String,
        bits: String,
        bitLength: Int,
        scheme: String,
        identity: String,
        filter: Int? = null,
        partition: Int? = null,
        company: String? = null,
        reference: String? = null,
        referenceKey: String = "decoder_reference",
        extension: String? = null,
        idType: String? = null,
        fullNumber: String? = null,
        checkDigit: Int? = null,
        decoderFacts: Map<String, String> = emptyMap(),
    ): DecodedEpc {
        // Scheme SGTIN-96 gives family sgtin for the pure-identity URI and key sgtin-96 for the
        // tag URI; a scheme with no hyphen is used whole.
        val family = scheme.substringBefore('-', scheme).lowercase(Locale.ROOT)
        val key = scheme.lowercase(Locale.ROOT)
        // Only the tag URI carries the filter, as a prefix such as 3.; the last two arguments are
        // the count of padding bits and the payload length.
        return DecodedEpc(
            hex,
            bits,
            scheme,
            "urn:epc:tag:$key:${filter?.let { "$it." } ?: ""}$identity",
            "urn:epc:id:$family:$identity",
            filter,
            partition,
            company,
            reference,
            referenceKey,
            extension,
            idType,
            fullNumber,
            checkDigit,
            decoderFacts,
            bits.length - bitLength,
            bitLength,
        )
    }
}
