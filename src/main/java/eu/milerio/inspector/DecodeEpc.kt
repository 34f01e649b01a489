/*
 * Decodes the text held in the given state with StandardEpcDecoder.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState

internal fun decodeEpc(input: MutableState<String>): DecodedEpc = StandardEpcDecoder.decode(input.value)
