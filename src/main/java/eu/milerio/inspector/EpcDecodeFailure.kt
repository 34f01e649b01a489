/*
 * The message is decoder_unsupported for unsupportedScheme, otherwise decoder_invalid.
 */
package eu.milerio.inspector

class EpcDecodeFailure(val reason: String) :
    IllegalArgumentException(
        if (reason == "unsupportedScheme") "decoder_unsupported" else "decoder_invalid"
    )
