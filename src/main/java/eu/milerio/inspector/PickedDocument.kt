/*
 * Pairs a document Uri with the Int flags granted alongside it.
 */
package eu.milerio.inspector

import android.net.Uri

data class PickedDocument(val uri: Uri, val grantFlags: Int)
