/*
 * Tests how report documents are staged on disk and how the model that saves them behaves. A
 * StagedDocument's fields are validated and round-trip through JSON. DocumentStaging writes bytes
 * into a folder, caps their size and count, and keeps one pending record. NativeFilesModel reads
 * that pending record back when it is constructed. JUnit makes a new instance for each test, so
 * each test gets its own folder and staging object. Model checks wait in idleUntil because the
 * model's loading and working flags only change after main-looper work has run.
 */
package eu.milerio.inspector

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.CharacterCodingException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules the report documents rest on. */
@RunWith(RobolectricTestRunner::class)
class DocumentRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The random UUID in the folder name keeps one test's staged files out of every other test's
     * counts.
     */
    private val folder = File(app.cacheDir, "exports-${UUID.randomUUID()}")
    private val staging = DocumentStaging(folder)
    /**
     * Sixty-four characters is the length of a hex SHA-256 digest, so this passes the digest check
     * that "xyz" fails below.
     */
    private val hash = "a".repeat(64)

    /**
     * The default "{}" is two bytes, which is enough to get past the refusal of an empty document.
     */
    private fun stage(text: String = "{}", format: ReportFormat = ReportFormat.JSON) =
        staging.stage("report.${format.extension}", format, DocumentMode.SAVE) { it.write(text.toByteArray()) }

    /**
     * Polls the condition and drains the main looper every 10 ms, because the model posts its
     * state changes there. After 10 seconds, check throws IllegalStateException("condition not
     * met") so a hung test fails instead of spinning.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun stagedDocumentValidation() {
        // A valid document. Each copy below changes one field, so each refusal is caused by that
        // field alone.
        val good = StagedDocument("12345678-1234-1234-1234-123456789abc", "a.csv", ReportFormat.CSV, DocumentMode.SAVE, 3, hash)
        good.validate()
        // The data class equality shows that json() and parse() lose no field.
        assertEquals(good, StagedDocument.parse(good.json()))
        // The bad values include a path in the id, a directory in the file name, an extension that
        // does not match the format, zero bytes, a digest that is not hex, a file URI destination,
        // the WRITING phase and attempt 1001.
        listOf(
            good.copy(id = "../x"),
            good.copy(fileName = "a/b.csv"),
            good.copy(fileName = "a.pdf"),
            good.copy(bytes = 0),
            good.copy(sha256 = "xyz"),
            good.copy(destination = "file:///sdcard/a.csv"),
            good.copy(phase = DocumentPhase.WRITING),
            good.copy(attempt = 1001),
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { bad.validate() } }
    }

    @Test
    fun stagingCapsSizeAndForgetsAndPrunes() {
        // One byte over MAX_FILE_BYTES must be refused while the writer is still writing.
        val tooLarge = assertThrows(IllegalArgumentException::class.java) {
            staging.stage("big.json", ReportFormat.JSON, DocumentMode.SAVE) {
                it.write(ByteArray(DocumentStaging.MAX_FILE_BYTES.toInt() + 1))
            }
        }
        assertEquals("document_too_large", tooLarge.message)
        // After a refusal, no partial or metadata file may remain in the folder.
        assertTrue(folder.listFiles()!!.none { it.extension in setOf("part", "json") })
        // A writer that writes nothing produces an empty document, and that is refused too.
        assertThrows(IllegalArgumentException::class.java) { staging.stage("empty.json", ReportFormat.JSON, DocumentMode.SAVE) {} }

        val kept = stage()
        // Recording marks the document as pending; pending() must return the same value.
        staging.record(kept)
        assertEquals(kept, staging.pending())
        // Twelve more stagings push the cache past its cap. Exactly MAX_CACHE_FILES metadata files
        // remain, not counting pending.json.
        val old = List(12) { stage() }
        assertEquals(DocumentStaging.MAX_CACHE_FILES, folder.listFiles()!!.count { it.extension == "json" && it.name != "pending.json" })
        // The recorded document is the oldest file, yet it survives pruning.
        assertTrue(staging.file(kept).exists())
        // forget clears the pending record and also deletes the document's file.
        staging.forget(kept)
        assertEquals(null, staging.pending())
        assertFalse(staging.file(kept).exists())
        // With keepSharedFile the record is dropped but the file stays on disk.
        staging.forget(old.last(), keepSharedFile = true)
        assertTrue(staging.file(old.last()).exists())
    }

    @Test
    fun boundedInputRefusesLargeAndMalformedText() {
        // The limit is inclusive: four bytes pass at limit 4, and five bytes fail with
        // document_too_large.
        assertEquals("abcd", BoundedDocumentInput.readUtf8(ByteArrayInputStream("abcd".toByteArray()), 4))
        val large = assertThrows(IllegalArgumentException::class.java) {
            BoundedDocumentInput.readUtf8(ByteArrayInputStream("abcde".toByteArray()), 4)
        }
        assertEquals("document_too_large", large.message)
        // These bytes are not valid UTF-8. The reader must throw instead of substituting
        // replacement characters.
        assertThrows(CharacterCodingException::class.java) {
            BoundedDocumentInput.readUtf8(ByteArrayInputStream(byteArrayOf(0xC3.toByte(), 0x28)), 8)
        }
    }

    @Test
    fun pendingDocumentComesBackAfterRestartAndRetries() {
        val staged = stage()
        staging.record(staged)
        // A new model over the same staging stands in for a process restart. It must find the
        // pending record and flag it as recovered.
        val restarted = NativeFilesModel(app, SavedStateHandle(), staging)
        idleUntil { !restarted.state.value.loading }
        assertTrue(restarted.state.value.recovered)
        assertEquals(staged.id, restarted.state.value.pending?.id)
        // A retry raises the attempt count to 1 and clears the recovered flag.
        restarted.retryPending()
        idleUntil { !restarted.state.value.working }
        assertEquals(1, restarted.state.value.pending?.attempt)
        assertFalse(restarted.state.value.recovered)

        // Rewriting the file means its contents no longer match what was recorded. A model handed
        // that record through the exportReference state key reports document_interrupted.
        staging.file(staged).writeText("changed")
        val damaged = NativeFilesModel(app, SavedStateHandle(mapOf("exportReference" to staged.json())), staging)
        idleUntil { !damaged.state.value.loading }
        assertEquals("document_interrupted", damaged.state.value.message)
    }

    @Test
    fun exportRefusesOpenOrEmptyScansAndNamesTheDocument() {
        val model = NativeFilesModel(app, SavedStateHandle(), staging)
        idleUntil { !model.state.value.loading }
        val tag = TagRecord("3000", 1, 2, 3, -50.0, -55.0, -45.0, -50.0, 1)
        // A scan that is still running is refused.
        model.exportSnapshot(Snapshot(status = "scanning", tags = listOf(tag)), ReportFormat.CSV)
        assertEquals("export_stop_first", model.state.value.message)
        // A stopped scan with no tags is refused with the same message, and nothing becomes
        // pending.
        model.exportSnapshot(Snapshot(status = "stopped", endedAt = 5), ReportFormat.CSV)
        assertEquals("export_stop_first", model.state.value.message)
        assertEquals(null, model.state.value.pending)

        val scan = Snapshot(id = "scan 42/a", status = "stopped", endedAt = 5, tags = listOf(tag), droppedObservations = 1)
        model.exportSnapshot(scan, ReportFormat.CSV)
        idleUntil { model.state.value.pending != null }
        // With one dropped observation the expected name carries PARTIAL. The id "scan 42/a"
        // appears as "scan42a", without its space and slash.
        assertEquals("TAGQIRO-SIMULATION-PARTIAL-scan42a.csv", model.state.value.pending!!.fileName)
    }
}
