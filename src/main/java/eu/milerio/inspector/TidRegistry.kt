/*
 * Validates a parsed TID registry document once, at construction, and then matches hex TID reads
 * against its chips. The init block checks counts, unique IDs, source URLs and dates, and that
 * every chip prefix encodes its chip's designer, so identify can rely on the data without checking
 * it again. identify decodes the first 32 bits of the read, narrows the chips by designer and
 * prefix, and grades the match as unknown, probable or identified, attaching the sources behind
 * it. readTidRegistryBytes is the capped stream reader used before parsing.
 */
package eu.milerio.inspector

import java.io.InputStream
import java.net.URI

class TidRegistry(private val document: TidDocument) {

    init {
        // Any failure here throws IllegalArgumentException with a short code as its message; only
        // a schema mismatch gets its own code.
        require(document.schemaVersion == 1) { "tid_schema" }
        require(document.version.isNotBlank()) { "tid_registry" }
        require(document.sources.size in 1..64) { "tid_registry" }
        require(document.manufacturers.size <= 512) { "tid_registry" }
        require(document.chips.size <= 1024) { "tid_registry" }
        // The set collapses duplicates, so a size mismatch below means two sources share an id.
        val sourceIds = document.sources.map { it.id }.toSet()
        require(sourceIds.size == document.sources.size) { "tid_registry" }
        require(document.manufacturers.map { it.designerID }.distinct().size == document.manufacturers.size) { "tid_registry" }
        require(document.chips.map { it.id }.distinct().size == document.chips.size) { "tid_registry" }
        document.sources.forEach {
            // An unparseable URL becomes null, which then fails the https check instead of
            // escaping as a URISyntaxException.
            val parsedUrl = runCatching { URI(it.url) }.getOrNull()
            require(it.id.isNotBlank() && it.revision.isNotBlank() && it.section.isNotBlank() &&
                it.checkedAt.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && parsedUrl?.scheme == "https" &&
                !parsedUrl.host.isNullOrBlank()) { "tid_registry" }
        }
        document.manufacturers.forEach {
            // 0x1FF is the largest value the 9-bit designer mask below can hold.
            require(it.designerID in 0..0x1FF && it.name.isNotBlank() && it.sourceID in sourceIds) { "tid_registry" }
        }
        document.chips.forEach { chip ->
            require(
                chip.id.isNotBlank() && chip.family.isNotBlank() && chip.model.isNotBlank() &&
                    document.manufacturers.any { it.designerID == chip.designerID } && chip.sourceID in sourceIds &&
                    chip.prefixes.size in 1..16 && chip.minimumReadBits in 32..2048 &&
                    chip.minimumReadBits % 8 == 0 &&
                    listOf(chip.epcBits, chip.tidBits, chip.userBits).all { it == null || it in 0..0x100000 },
            ) { "tid_registry" }
            // Prefixes are uppercase hex, at least 32 bits long, and never longer than
            // minimumReadBits; for example, a 24-character prefix needs minimumReadBits of at
            // least 96.
            chip.prefixes.forEach { prefix ->
                require(
                    validHex(prefix) && prefix.length >= 8 && prefix.length shl 2 <= chip.minimumReadBits,
                ) { "tid_registry" }
                // Each prefix must be an E2 TID whose designer field matches the chip's designer.
                val first = prefix.take(8).toLong(16)
                // For E2003412, first ushr 24 is 0xE2, and (first ushr 12) and 0x1FF is 3.
                require((first ushr 24) == 0xE2L && ((first ushr 12) and 0x1FFL) == chip.designerID.toLong()) { "tid_registry" }
            }
        }
    }

    val version: String
        get() = document.version

    private fun validHex(value: String): Boolean =
        value.isNotEmpty() && value.length % 2 == 0 && value.all { it in '0'..'9' || it in 'A'..'F' }

    fun identify(input: String): TidIdentification {
        val tid = input.trim()
        // Accepts 4 to 256 bytes of hex in either case after trimming; anything else throws with
        // tid_invalid.
        require(tid.length in 8..512 && tid.length % 2 == 0 && tid.all { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }) {
            "tid_invalid"
        }
        val normalized = tid.uppercase()
        // For E2003412 the designer is 3 and the model is 0x412, and bits 23, 22 and 21 are all
        // clear, so the three flags are false.
        val firstWord = normalized.take(8).toLong(16)
        // Only the E2 allocation class carries designer, model and feature bits.
        val fieldsKnown = (firstWord ushr 24) == 0xE2L
        val designer = if (fieldsKnown) ((firstWord ushr 12) and 0x1FFL).toInt() else null
        val fields = TidFields(
            allocationClass = (firstWord ushr 24).toInt(),
            designerID = designer,
            modelNumber = if (fieldsKnown) (firstWord and 0xFFFL).toInt() else null,
            extended = if (fieldsKnown) (firstWord and 0x800000L) != 0L else null,
            security = if (fieldsKnown) (firstWord and 0x400000L) != 0L else null,
            file = if (fieldsKnown) (firstWord and 0x200000L) != 0L else null,
            readBits = normalized.length shl 2,
        )
        // A non-E2 read has no designer, so manufacturer stays null and chips comes out empty.
        val manufacturer = document.manufacturers.firstOrNull { designer != null && it.designerID == designer }
        // The match works in both directions, so a read shorter than a prefix still counts as a
        // candidate.
        val chips = document.chips.filter { chip ->
            designer != null && chip.designerID == designer && chip.prefixes.any { normalized.startsWith(it) || it.startsWith(normalized) }
        }
        val chip = chips.singleOrNull()
        // A 32-bit read against a 48-bit prefix matches only through the reverse test and fails
        // both checks here, which gives probable.
        val unambiguous = chip != null &&
            fields.readBits >= chip.minimumReadBits && chip.prefixes.any { normalized.startsWith(it) }
        // The fixed source id joins the set, but it appears in the result only if the document
        // lists a source with that id.
        val relevant = chips.map { it.sourceID }.toSet() +
            listOfNotNull(manufacturer?.sourceID, "gs1-tds-2.3")
        return TidIdentification(
            tid = normalized,
            fields = fields,
            confidence = when {
                chips.isEmpty() -> "unknown"
                unambiguous -> "identified"
                else -> "probable"
            },
            manufacturer = manufacturer?.name,
            chip = chip,
            candidates = chips.map { it.model }.distinct().sorted(),
            registryVersion = version,
            sources = document.sources.filter { it.id in relevant },
        )
    }
}

/**
 * Reads at most limit+1 bytes, so an oversized stream is caught without reading all of it;
 * reaching limit+1 fails the check below.
 */
fun readTidRegistryBytes(input: InputStream): ByteArray {
    val limit = 64_000
    val readBytes = ByteArray(limit + 1)
    var read = 0
    while (read < readBytes.size) {
        val chunk = input.read(readBytes, read, readBytes.size - read)
        if (chunk < 0) break
        // A zero-length read falls back to a blocking single-byte read, so the loop cannot spin
        // without making progress.
        if (chunk == 0) {
            val byte = input.read()
            if (byte < 0) break
            readBytes[read] = byte.toByte()
            read++
        } else {
            read += chunk
        }
    }
    require(read <= limit) { "tid_registry" }
    return readBytes.copyOf(read)
}
