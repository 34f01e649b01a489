/*
 * Drives the app through AppDriver from launch, first scanning the full simulated population. It
 * then covers history deletion and each way a report leaves the app: CSV and PDF saves through the
 * create-document picker, a save whose read-back differs, a dismissed picker, and sharing through
 * a chooser. Pickers are answered with a content URI that the shadow ContentResolver maps to a
 * file or stream. Saves are judged by NativeFilesModel's message key, and the run uses a 480dp by
 * 4000dp screen.
 */
package eu.milerio.inspector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J10 and J11 from the app's start: history, and reports saved through the system picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class DocumentJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The driver is built before the activity exists, and it looks up the activity and models on
     * each access.
     */
    private val app = AppDriver(compose)
    private val files get() = app.files

    @Test
    fun stoppedScanIsListedAndDeleted() {
        app.scanAll()
        // Read after scanAll has stopped and finalized the scan.
        val id = app.state.scan.id
        app.open("analyze")
        // The stopped scan may reach the history later, so the test waits for it.
        app.until { it.history.any { scan -> scan.id == id } }
        app.click("delete_scan_$id")
        app.click("confirm_delete_scan")
        app.until { it.history.none { scan -> scan.id == id } }
    }

    @Test
    fun csvIsSavedToThePickedDocumentAndVerified() {
        app.scanAll()
        val scan = app.state.scan
        val (uri, target) = app.document("picked.csv")
        compose.onNodeWithText("CSV").performClick()
        // Returns the intent the picker was started with, which must be a create-document request.
        val picker = app.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // Waits on the model's message key, then checks its displayed text separately.
        compose.waitUntil(10_000) { files.state.value.message == "document_saved_verified" }
        // The file must match the scan's CSV exactly.
        assertEquals(scan.csv(), target.readText())
        compose.onNodeWithText("Saved and verified").assertIsDisplayed()
        // A verified save leaves no pending document.
        assertNull(files.state.value.pending)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pdfOfAScanIsSavedWithItsPages() {
        app.scanAll()
        val (uri, target) = app.document("picked.pdf")
        compose.onNodeWithText("PDF").performClick()
        app.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(10_000) { files.state.value.message == "document_saved_verified" }
        // ISO-8859-1 maps every byte to one character, so the binary PDF becomes a searchable
        // string without decoding errors.
        val pdf = target.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // 100 tags: the header and the first 50 tag rows fill two A4 pages.
        assertEquals(2, Regex("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 595 842]").findAll(pdf).count())
    }

    @Test
    fun copyThatDoesNotMatchIsRetriedFromTheRecoveryDialog() {
        app.scanAll()
        // Writes go to a discarded buffer and reads return "changed", so verifying the saved copy
        // can never match.
        val tampered = Uri.parse("content://test.documents/tampered.csv")
        shadowOf(compose.activity.contentResolver).apply {
            registerOutputStreamSupplier(tampered) { ByteArrayOutputStream() }
            registerInputStreamSupplier(tampered) { "changed".byteInputStream() }
        }
        compose.onNodeWithText("CSV").performClick()
        app.answerPicker(Activity.RESULT_OK, Intent().setData(tampered))
        compose.waitUntil(10_000) { files.state.value.message == "document_not_verified" }
        compose.onNodeWithText("The saved copy did not match.").assertIsDisplayed()
        // Retry opens the picker again, and this time it is answered with a real file.
        compose.onNodeWithText("Retry").performClick()
        val (uri, target) = app.document("retried.csv")
        app.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(10_000) { files.state.value.message == "document_saved_verified" }
        assertEquals(app.state.scan.csv(), target.readText())
    }

    @Test
    fun dismissedPickerDiscardsTheDocument() {
        app.scanAll()
        compose.onNodeWithText("JSON").performClick()
        // The JSON export stages a pending document before the picker is answered.
        compose.waitUntil(10_000) { files.state.value.pending != null }
        val staged = files.staging.file(files.state.value.pending!!)
        app.answerPicker(Activity.RESULT_CANCELED, null)
        compose.waitUntil(10_000) { files.state.value.pending == null && !files.state.value.working }
        // Cancelling the picker must delete the staged file.
        assertFalse(staged.exists())
    }

    @Test
    fun reportIsSharedThroughTheChooser() {
        app.scanAll()
        compose.onNodeWithText("Share").performClick()
        // The share choice adds a second "CSV" node, and index 1 takes that one rather than the
        // save button.
        compose.onAllNodesWithText("CSV")[1].performClick()
        // Answered with no data, since only the started chooser intent is inspected.
        val chooser = app.answerPicker(Activity.RESULT_OK, null)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared stream must come from the app's exports authority, not from a picked
        // document.
        assertEquals("eu.milerio.inspector.exports", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // Ends only after the share work has cleared its pending state.
        compose.waitUntil(10_000) { files.state.value.pending == null && !files.state.value.working }
    }
}
