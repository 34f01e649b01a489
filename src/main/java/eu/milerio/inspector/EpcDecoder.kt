/*
 * Decodes 24 hex digits into the fields of an Sgtin96 and a 14-digit code ending in a check digit;
 * malformed input fails with decoder_invalid and other headers with decoder_unsupported.
 */
package eu.milerio.inspector

import java.math.BigInteger
import java.util.Locale

object EpcDecoder {
    /**
     * Company bit width for partitions 0..6; the company has 12 - partition digits and the item
     * field gets the rest of bits 14..57.
     */
    private val prefixBits = intArrayOf(40, 37, 34, 30, 27, 24, 20)

    fun decodeSgtin96(input: String): Sgtin96 {
        val hex = input.trim()
        require(hex.length == 24 && hex.all { it in "0123456789abcdefABCDEF" }) {
            "decoder_invalid"
        }
        val normalized = hex.uppercase(Locale.ROOT)
        // BigInteger drops leading zeros, so the binary is padded back to 96 bits.
        val bits = BigInteger(normalized, 16).toString(2).padStart(96, '0')
        require(bits.take(8).toInt(2) == 0x30) { "decoder_unsupported" }
        val filter = bits.substring(8, 11).toInt(2)
        val partition = bits.substring(11, 14).toInt(2)
        require(partition in 0..6) { "decoder_invalid" }
        val companyWidth = prefixBits[partition]
        val companyEnd = 14 + companyWidth
        val companyDigits = 12 - partition
        val companyText = bits.substring(14, companyEnd).toLong(2).toString()
        // Partition 5 gives 24 company bits and 7 digits, leaving 20 item bits and 6 digits, the
        // first being the indicator.
        val itemText = bits.substring(companyEnd, 58).toLong(2).toString()
        require(
            companyText.length <= companyDigits &&
                itemText.length <= 13 - companyDigits
        ) { "decoder_invalid" }
        val company = companyText.padStart(companyDigits, '0')
        val itemWithIndicator = itemText.padStart(13 - companyDigits, '0')
        val indicator = itemWithIndicator.first()
        val itemReference = itemWithIndicator.drop(1)
        val serial = bits.substring(58).toLong(2)
        val base = "$indicator$company$itemReference"
        return Sgtin96(
            normalized, bits, filter, partition, company, itemWithIndicator,
            serial, base + checkDigit(base)
        )
    }

    /**
     * Weights digits 3,1,3,… from the right; base 12 gives 2·3+1 = 7, so the check digit is 3.
     */
    fun checkDigit(base: String): Int {
        require(base.isNotEmpty() && base.all { it in '0'..'9' })
        val sum = base.reversed().mapIndexed { index, char ->
            (char - '0') * if (index % 2 == 0) 3 else 1
        }.sum()
        return (10 - (sum % 10)) % 10
    }
}
