package eu.milerio.inspector

import android.net.Uri

/** Saved document with its file name, format and SHA-256. */
data class SavedDocument(val uri: Uri, val fileName: String, val format: ReportFormat, val sha256: String)
