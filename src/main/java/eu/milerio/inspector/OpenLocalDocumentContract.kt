package eu.milerio.inspector

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens the system picker for a local JSON document to import. A dismissed picker gives the
 * default result, and RESULT_OK without a URI is marked invalid.
 */
internal class OpenLocalDocumentContract : ActivityResultContract<ImportDocumentRequest, NativeDocumentResult>() {

    override fun createIntent(context: Context, input: ImportDocumentRequest): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    override fun parseResult(resultCode: Int, intent: Intent?): NativeDocumentResult {
        if (resultCode != Activity.RESULT_OK) return NativeDocumentResult()
        val uri = intent?.data ?: return NativeDocumentResult(invalid = true)
        return NativeDocumentResult(picked = PickedDocument(uri, intent.flags))
    }
}
