/*
 * Scores a scan: non-blank input is parsed as the expected list and compared; otherwise only the
 * count is checked.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState

internal fun accuracyCalculation(
    scan: Snapshot,
    input: MutableState<String>,
    count: MutableState<String>,
): AccuracyResult =
    if (!input.value.isBlank()) {
        Accuracy.compare(
            Accuracy.parseExpected(input.value),
            scan,
        )
    } else {
        // Count text that is blank or not a number becomes 0.
        Accuracy.countOnly(count.value.toIntOrNull() ?: 0, scan)
    }
