/*
 * Turns a GTIN-14, a company prefix length, a serial and a filter into a 96-bit SGTIN EPC written
 * as 24 uppercase hex digits, and encodes runs of consecutive serials; any invalid input throws
 * IllegalArgumentException("encoder_invalid").
 */
package eu.milerio.inspector

import java.math.BigInteger

object SgtinEncoder {
    fun encode(gtin: String, prefixDigits: Int, serial: String, filter: Int = 0): String {
        // The last GTIN digit must equal the check digit that EpcDecoder computes over the first
        // 13 digits.
        if (gtin.length != 14 || !gtin.all { it in '0'..'9' } || EpcDecoder.checkDigit(gtin.dropLast(1)) != gtin.last() - '0') throw IllegalArgumentException("encoder_invalid")
        // Serials are 1 to 12 decimal digits with no leading zero, except for the single serial
        // "0".
        if (prefixDigits !in 6..12 || filter !in 0..7 || serial.isEmpty() || serial.length > 12 || !serial.all { it in '0'..'9' } || (serial != "0" && serial.first() == '0')) throw IllegalArgumentException("encoder_invalid")
        val serialValue = serial.toLongOrNull() ?: throw IllegalArgumentException("encoder_invalid")
        // The serial field has 38 bits, so 12-digit serials above 274877906943 are rejected here.
        if (serialValue !in 0..((1L shl 38) - 1)) throw IllegalArgumentException("encoder_invalid")
        // Prefix lengths 12..6 map to partitions 0..6 and then to company bit widths; e.g.
        // prefixDigits 7 gives partition 5, 24 company bits and 20 item bits.
        val partition = 12 - prefixDigits
        val digits = intArrayOf(40, 37, 34, 30, 27, 24, 20)
        val companyBits = digits[partition]
        val company = gtin.substring(1, 1 + prefixDigits).toLong()
        // The item reference is the indicator digit followed by the digits between the prefix and
        // the check digit, so it has 13 - prefixDigits digits.
        val item = (gtin.first() + gtin.substring(1 + prefixDigits, 13)).toLong()
        // SGTIN-96: header, filter, partition, company prefix, item reference, serial
        val bits = "00110000" +
            filter.toString(2).padStart(3, '0') + partition.toString(2).padStart(3, '0') +
            company.toString(2).padStart(companyBits, '0') + item.toString(2).padStart(44 - companyBits, '0') +
            serialValue.toString(2).padStart(38, '0')
        return BigInteger(bits, 2).toString(16).padStart(24, '0').uppercase()
    }

    fun previewBatch(gtin: String, prefixDigits: Int, firstSerial: String, count: Int, filter: Int = 0): List<String> {
        if (count !in 1..1000) throw IllegalArgumentException("encoder_invalid")
        // Called only to validate the inputs and the first serial.
        encode(gtin, prefixDigits, firstSerial, filter)
        val first = firstSerial.toLong()
        // The last serial in the batch must also fit in 38 bits; this limit is (1 shl 38) - 1.
        if (first + count - 1 > 274_877_906_943L) throw IllegalArgumentException("encoder_invalid")
        return (0 until count).map { encode(gtin, prefixDigits, (first + it).toString(), filter) }
    }
}
