/*
 * Builds a reader adapter from the diagnostic transport currently held in the given Compose state.
 */
package eu.milerio.inspector

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun currentReaderAdapter(context: Context, transport: MutableState<DiagnosticTransport>): ReaderAdapter = ReaderDiagnosticsFactory.create(context, transport.value)
