/*
 * Checks a scan against a list of expected tag identifiers. parseExpected turns text, one value
 * per line, into a set of uppercased hex EPCs. compare matches that set against a Snapshot's tags,
 * giving matched, missing and unexpected sets plus the times to reach 90% and 95% coverage.
 * countOnly compares counts alone and marks identity as unverified. Both comparisons reject any
 * snapshot with dropped observations.
 */
package eu.milerio.inspector

import kotlin.math.ceil
import kotlin.math.min

object Accuracy {
    fun parseExpected(text: String): Set<String> {
        if (text.length > 2_000_000) throw IllegalArgumentException("accuracy_invalid")
        val rows = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // An optional "epc" header row is skipped
        val body = if (rows.firstOrNull()?.all { it in "epcEPC" } == true && rows.first().equals("epc", true)) rows.drop(1) else rows
        val values = body.map { value ->
            if (value.any { it !in "0123456789abcdefABCDEF" }) throw IllegalArgumentException("accuracy_invalid")
            value.uppercase()
        }
        // Each value needs 4 to 124 hex characters in a multiple of four, so ABCD passes and ABC
        // fails; at most 10,000 rows are allowed.
        if (values.isEmpty() || values.size > 10_000 || values.any { it.length !in 4..124 || it.length % 4 != 0 || it.any { ch -> ch !in "0123456789ABCDEF" } }) {
            throw IllegalArgumentException("accuracy_invalid")
        }
        // Duplicates are found after uppercasing, so abcd and ABCD clash.
        if (values.distinct().size != values.size) throw IllegalArgumentException("accuracy_duplicate")
        return values.toSet()
    }

    fun compare(expected: Set<String>, scan: Snapshot): AccuracyResult {
        if (scan.droppedObservations != 0L) throw IllegalArgumentException("accuracy_incomplete")
        if (expected.isEmpty() || expected.size > 10_000 || expected.any { it.length !in 4..124 || it.length % 4 != 0 || it.any { ch -> ch !in "0123456789abcdefABCDEF" } }) throw IllegalArgumentException("accuracy_invalid")
        if (scan.tags.any { it.epc.length !in 4..124 || it.epc.length % 4 != 0 || it.epc.any { ch -> ch !in "0123456789abcdefABCDEF" } }) throw IllegalArgumentException("accuracy_invalid")
        val normalized = expected.map { it.uppercase() }.toSet()
        // Entries that differ only in case collapse here and are rejected as duplicates.
        if (normalized.size != expected.size) throw IllegalArgumentException("accuracy_duplicate")
        val scanned = scan.tags.map { it.epc.uppercase() }.toSet()
        val matched = normalized.intersect(scanned)
        val firstSeen = scan.tags.filter { it.epc.uppercase() in normalized }
        // Offsets from scan start are clamped at zero and sorted, so entry k is when the (k+1)th
        // expected tag was first seen.
        val times = firstSeen.map { (it.firstSeen - scan.startedAt).coerceAtLeast(0L) }.sorted()
        return AccuracyResult(
            expected = expected.size,
            matched = matched.size,
            missing = normalized - scanned,
            unexpected = scanned - normalized,
            identityVerified = true,
            time90Ms = threshold(times, expected, 0.90),
            time95Ms = threshold(times, expected, 0.95)
        )
    }

    // Time until the given fraction of expected tags had been seen, or null if never reached
    private fun threshold(times: List<Long>, expected: Set<String>, fraction: Double): Long? {
        // With 10 expected tags, 0.90 gives index 8, the ninth match; with fewer matches,
        // getOrNull returns null.
        val index = ceil(expected.size * fraction).toInt() - 1
        return times.getOrNull(index)
    }

    fun countOnly(expected: Int, scan: Snapshot): AccuracyResult {
        if (scan.droppedObservations != 0L) throw IllegalArgumentException("accuracy_incomplete")
        if (expected !in 1..10_000) throw IllegalArgumentException("accuracy_invalid")
        // Matched is capped at expected, so 120 tags against 100 expected gives 100.
        return AccuracyResult(expected, min(expected, scan.tags.size), emptySet(), emptySet(), false, null, null)
    }
}
