/*
 * Builds the launch intent and reads the result for exporting a staged document, in one of two
 * modes fixed per instance. In SAVE mode it opens the system create-document picker. Otherwise it
 * shares a cached copy through a FileProvider URI in a chooser. Only SAVE mode can yield a picked
 * document.
 */
package eu.milerio.inspector

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import java.io.File

internal class ExportDocumentContract(
    private val mode: DocumentMode
) : ActivityResultContract<StagedDocument, NativeDocumentResult>() {

    override fun createIntent(context: Context, input: StagedDocument): Intent {
        // Validation runs before either branch, so an invalid staged document fails before any
        // intent is built.
        input.validate()
        if (mode == DocumentMode.SAVE) {
            return Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(input.format.mime)
                .putExtra(Intent.EXTRA_TITLE, input.fileName)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
        }

        // The share path needs the file already written under the cache's exports folder, and
        // check throws IllegalStateException if it is absent.
        val source = File(context.cacheDir, "exports/${input.cacheName}")
        check(source.isFile)
        // The authority is the package name plus ".exports", and the URI carries fileName as its
        // display name.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.exports",
            source,
            input.fileName
        )
        val send = Intent(Intent.ACTION_SEND)
            .setType(input.format.mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TITLE, input.fileName)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData also carries the URI, so the read grant reaches the receiving app and not only
        // the chooser.
        send.clipData = ClipData.newUri(
            context.contentResolver,
            input.fileName,
            uri
        )
        return Intent.createChooser(send, context.getString(R.string.share_report))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): NativeDocumentResult {
        // A non-OK code returns the default result. Only RESULT_OK without a URI is marked
        // invalid.
        if (mode == DocumentMode.SHARE || resultCode != Activity.RESULT_OK) {
            return NativeDocumentResult()
        }
        // A missing URI on RESULT_OK gives the invalid result.
        val uri = intent?.data
            ?: return NativeDocumentResult(invalid = true)
        // The intent's flags travel with the URI, so the caller can see which permissions were
        // granted.
        return NativeDocumentResult(
            picked = PickedDocument(uri, intent.flags)
        )
    }
}
