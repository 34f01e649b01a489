/*
 * Unit tests for the rules beneath the analyze tools: StandardEpcDecoder, SgtinEncoder, Accuracy,
 * TidRegistryAsset and FlatJsonSyntax. Robolectric supplies a working org.json in place of the
 * android.jar stubs. Refusals are checked through refusal(), which expects an
 * IllegalArgumentException and compares its message as a key such as decoder_invalid. Each TID
 * case parses a fresh copy of one small inline registry with a single change, so the cases cannot
 * affect each other.
 */
package eu.milerio.inspector

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the analyze tools rest on: decoder, encoder, accuracy, TID registry, flat JSON. */
@RunWith(RobolectricTestRunner::class)
class ToolRulesTest {
    /**
     * Fails the test if the block throws nothing or throws another exception type; otherwise
     * returns the message, which may be null.
     */
    private fun refusal(block: () -> Unit): String? = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun decoderReadsEachSchemeAndRefusesBadInput() {
        // Lower-case hex is accepted. This is the same value the UI decoder test enters in upper
        // case.
        val sgtin = StandardEpcDecoder.decode("3074257bf7194e4000001a85")
        assertEquals("SGTIN-96", sgtin.scheme)
        assertEquals("80614141123458", sgtin.key)
        assertEquals(3, sgtin.filter)
        assertEquals("urn:epc:id:sscc:0614141.1234567890", StandardEpcDecoder.decode("3174257BF4499602D2000000").identityUri)
        assertEquals("urn:epc:id:gid:1.1.10", StandardEpcDecoder.decode("35000000100000100000000A").identityUri)
        // Three invalid forms: 23 digits, the non-hex ZZ, and a 24-digit value that is still
        // rejected. All give decoder_invalid, while E2801160 below gives decoder_unsupported
        // instead.
        assertEquals("decoder_invalid", refusal { StandardEpcDecoder.decode("3074257BF7194E4000001A8") })
        assertEquals("decoder_invalid", refusal { StandardEpcDecoder.decode("3074257BF7194E4000001AZZ") })
        assertEquals("decoder_invalid", refusal { StandardEpcDecoder.decode("303C00000000000000000000") })
        assertEquals("decoder_unsupported", refusal { StandardEpcDecoder.decode("E2801160") })
    }

    @Test
    fun encoderBuildsSgtin96WithinItsLimits() {
        // Produces exactly the hex that the decoder test reads back as GTIN 80614141123458 with
        // filter 3.
        assertEquals("3074257BF7194E4000001A85", SgtinEncoder.encode("80614141123458", 7, "6789", filter = 3))
        // Starting at serial 274877906942, a batch of 2 ends at 274877906943 and is allowed. The
        // same start with 3 is refused below, so 274877906943 is the highest serial reached here.
        assertEquals(2, SgtinEncoder.previewBatch("80614141123458", 7, "274877906942", 2).size)
        // The refused inputs are a changed last GTIN digit, 5 prefix digits, a serial with a
        // leading zero, filter 8, a batch of 1001, and a batch running past that highest serial.
        listOf<() -> Unit>(
            { SgtinEncoder.encode("80614141123459", 7, "1") },
            { SgtinEncoder.encode("80614141123458", 5, "1") },
            { SgtinEncoder.encode("80614141123458", 7, "0123") },
            { SgtinEncoder.encode("80614141123458", 7, "1", filter = 8) },
            { SgtinEncoder.previewBatch("80614141123458", 7, "1", 1001) },
            { SgtinEncoder.previewBatch("80614141123458", 7, "274877906942", 3) },
        ).forEach { assertEquals("encoder_invalid", refusal(it)) }
    }

    @Test
    fun accuracyRefusesDuplicatesAndIncompleteScans() {
        // The epc line and the blank line are dropped and abcd is upper-cased, giving {ABCD,
        // BEEF}.
        assertEquals(setOf("ABCD", "BEEF"), Accuracy.parseExpected("epc\nabcd\n\nBEEF\n"))
        // Entries count as duplicates after case folding.
        assertEquals("accuracy_duplicate", refusal { Accuracy.parseExpected("abcd\nABCD") })
        assertEquals("accuracy_invalid", refusal { Accuracy.parseExpected("ABC") })
        // 10 001 distinct four-digit entries are refused, so the limit here is on the number of
        // entries.
        assertEquals("accuracy_invalid", refusal { Accuracy.parseExpected(List(10_001) { "%04X".format(it) }.joinToString("\n")) })
        // The second argument, it * 100, spreads the tags over 0 to 900 ms. 90 % of ten is nine
        // tags, reached at 800 ms. 95 % needs all ten, reached at 900 ms.
        val tags = (0 until 10).map { TagRecord("%04X".format(it), it * 100L, 0, 1, 0.0, 0.0, 0.0, 0.0, 1) }
        val scan = Snapshot(startedAt = 0, tags = tags)
        val result = Accuracy.compare((0 until 10).map { "%04X".format(it) }.toSet(), scan)
        assertEquals(100.0, result.percent, 0.0)
        assertEquals(800L, result.time90Ms)
        assertEquals(900L, result.time95Ms)
        // FFFF is never seen, so one of two expected tags (50 %) is found, 95 % is never reached
        // and the time is null.
        assertNull(Accuracy.compare(setOf("0000", "FFFF"), scan).time95Ms)
        // A scan with even one dropped observation cannot be compared.
        assertEquals("accuracy_incomplete", refusal { Accuracy.compare(setOf("0000"), scan.copy(droppedObservations = 1)) })
        // countOnly takes an expected count, not identities: 5 expected against ten tags gives 5
        // matched, marked as not identity-verified.
        val counted = Accuracy.countOnly(5, scan)
        assertEquals(5, counted.matched)
        assertEquals(false, counted.identityVerified)
        assertEquals("accuracy_invalid", refusal { Accuracy.countOnly(0, scan) })
    }

    /**
     * A minimal registry: one https source, one manufacturer and one chip with prefix E2801160 and
     * minimumReadBits 64.
     */
    private val registry = JSONObject("""{"schemaVersion":1,"version":"t","sources":[{"id":"s","url":"https://example.org/a",
        "revision":"1","section":"1","checkedAt":"2026-01-01"}],"manufacturers":[{"designerID":1,"name":"M","sourceID":"s"}],
        "chips":[{"id":"c","designerID":1,"family":"F","model":"X","prefixes":["E2801160"],"minimumReadBits":64,"sourceID":"s"}]}""")

    /**
     * Serialises and re-parses the registry, so the change applies to a fresh copy and the shared
     * fixture stays intact.
     */
    private fun parse(change: JSONObject.() -> Unit = {}) = TidRegistryAsset.parse(JSONObject(registry.toString()).apply(change).toString())

    @Test
    fun tidRegistryValidatesAndGradesItsMatches() {
        // Eight hex digits are 32 bits, below the chip's 64, so a prefix match is only probable.
        // The 16 digits on the next line reach 64 bits and are identified.
        assertEquals("probable", parse().identify("E2801160").confidence)
        val identified = parse().identify("e2801160aaaaaaaa")
        assertEquals("identified", identified.confidence)
        assertEquals(true, identified.fields.extended)
        assertEquals(0x160, identified.fields.modelNumber)
        // Neither value starts with the chip prefix, so both are unknown.
        assertEquals("unknown", parse().identify("E2002000").confidence)
        assertEquals("unknown", parse().identify("E1801160").confidence)
        assertEquals("tid_invalid", refusal { parse().identify("E28011") })
        // Each later case changes one thing: schemaVersion 2, an http source url, a different chip
        // prefix, and a numeric version. Each must be refused.
        assertEquals("tid_schema", refusal { parse { put("schemaVersion", 2) } })
        assertEquals("tid_registry", refusal { parse { getJSONArray("sources").getJSONObject(0).put("url", "http://example.org") } })
        assertEquals("tid_registry", refusal { parse { getJSONArray("chips").getJSONObject(0).put("prefixes", org.json.JSONArray(listOf("E2806894"))) } })
        assertEquals("tid_registry", refusal { parse { put("version", 1) } })
    }

    @Test
    fun flatJsonAcceptsOnlyOneFlatObject() {
        // Accepts a leading byte-order mark, an exponent number, true and null.
        FlatJsonSyntax.validate("\uFEFF{\"a\": \"x\", \"b\": -1.5e3, \"c\": true, \"d\": null}")
        // Refused inputs: a nested object, an array, a duplicate key, trailing text, a leading
        // zero, and an object with 33 keys (k0 to k32).
        listOf(
            "{\"a\": {\"b\": 1}}",
            "{\"a\": [1]}",
            "{\"a\": 1, \"a\": 2}",
            "{\"a\": 1} {}",
            "{\"a\": 01}",
            (0..32).joinToString(",", "{", "}") { "\"k$it\": 1" },
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { FlatJsonSyntax.validate(bad) } }
    }
}
