/*
 * UI tests for four analyze tools: accuracy against an expected EPC list, the EPC decoder, the
 * SGTIN encoder preview and TID identification. Each test opens a tool through tool(), fills
 * fields by label or tag, then waits up to 10 s for the result text. The encoder test decodes the
 * EPCs it shows with StandardEpcDecoder, so the encoder's output is checked against the decoder.
 */
package eu.milerio.inspector

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J15, J16, J17 and J20 from the app's start: the analyze tools. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ToolJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    /**
     * Opens the analyze destination first, since the tool tiles are only reached from there.
     */
    private fun tool(key: String) {
        app.open("analyze")
        app.click(key)
    }

    /**
     * Replaces the field's whole content rather than appending to it.
     */
    private fun field(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    @Test
    fun accuracyComparesTheExpectedListWithTheScan() {
        app.open("home")
        // Sets the simulated population to 10 through the demo controls and waits until it is
        // applied, so the scan sees exactly ten tags.
        app.click("demo_controls")
        app.click("population_10")
        app.click("apply_scenario")
        app.until { it.population == 10 }
        app.scanAll(population = 10)
        tool("tool_accuracy")
        // Yields 24-digit EPCs 300833B2DDD9010000000000 through …0000000008, plus ABCD. The test
        // expects nine of these to be among the scanned tags, giving 9 of 10 found. ABCD counts as
        // missing and the unlisted tenth scanned tag as unexpected.
        val expected = (0..8).map { "300833B2DDD901%010X".format(it) } + "ABCD"
        field("Expected EPCs", expected.joinToString("\n"))
        compose.waitUntil(10_000) { runCatching { app.text("9 / 10 · 90.0 %").assertExists() }.isSuccess }
        app.text("Missing: 1 · Unexpected: 1").assertIsDisplayed()
    }

    @Test
    fun decoderShowsTheGtinAndSerialOfAnSgtin96() {
        tool("tool_epc")
        app.type("decoder_input", "3074257BF7194E4000001A85")
        compose.waitUntil(10_000) { runCatching { app.tag("decoder_result").assertExists() }.isSuccess }
        app.text("urn:epc:id:sgtin:0614141.812345.6789").assertIsDisplayed()
        app.text("Serial: 6789").assertIsDisplayed()
        // An input whose scheme the decoder does not support must give the unsupported message,
        // not a result.
        app.type("decoder_input", "E2801160")
        compose.waitUntil(10_000) { runCatching { app.text("This EPC scheme is not supported.").assertExists() }.isSuccess }
    }

    @Test
    fun encoderPreviewDecodesBackToTheGtin() {
        tool("tool_encode")
        // GTIN 80614141123458 with 7 prefix digits, serial 6789 and a batch of 3 is expected to
        // give serials 6789, 6790 and 6791.
        field("GTIN-14", "80614141123458")
        field("Prefix digits", "7")
        field("Serial", "6789")
        field("Batch count", "3")
        compose.onNodeWithText("Preview encoding").performClick()
        app.text("EPCs: 3").assertIsDisplayed()
        // Matches the one text node made of exactly three lines of 24 uppercase hex digits.
        val list = SemanticsMatcher("EPC list") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("([0-9A-F]{24}\n){2}[0-9A-F]{24}")) } == true
        }
        val shown = compose.onNode(list).fetchSemanticsNode().config[SemanticsProperties.Text].first().text.lines()
        // The text after the last colon of each identity URI is company.item.serial, so the serial
        // must rise by one per EPC.
        assertEquals(
            listOf("0614141.812345.6789", "0614141.812345.6790", "0614141.812345.6791"),
            shown.map { StandardEpcDecoder.decode(it).identityUri.substringAfterLast(':') },
        )
    }

    @Test
    fun tidIsIdentifiedFromTheRegistry() {
        tool("tool_tid")
        app.type("tid_input", "E2801160200012345678ABCD")
        app.click("tid_identify")
        compose.waitUntil(10_000) { runCatching { app.tag("tid_result").assertExists() }.isSuccess }
        app.text("Identified").assertIsDisplayed()
        app.text("Monza · Monza R6").assertIsDisplayed()
        app.text("Manufacturer: Impinj").assertIsDisplayed()
        // When no chip matches, the confidence is Unknown but the manufacturer is still named.
        app.type("tid_input", "E2006000")
        app.click("tid_identify")
        compose.waitUntil(10_000) { runCatching { app.text("Unknown").assertExists() }.isSuccess }
        app.text("Manufacturer: NXP Semiconductors").assertIsDisplayed()
    }
}
