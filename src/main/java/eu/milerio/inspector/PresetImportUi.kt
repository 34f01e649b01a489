/*
 * Offers the preset import button, which asks the shared NativeFilesModel from LocalNativeFiles to
 * begin a PRESET import.
 */
package eu.milerio.inspector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.sp

private val presetImportButtonText: @Composable RowScope.() -> Unit =
    { Text(label("preset_import")) }

@Composable
internal fun PresetImportAction(
    state: UiState,
    model: InspectorModel,
) {
    val nativeFiles = LocalNativeFiles.current
    val nativeState = nativeFiles.state.collectAsState()
    // Enabled only with a connected reader, no scan, sweep, diagnostic acquisition or finder
    // activity running, and the file model not busy.
    val enabled = state.connected
        && !state.scanning
        && !state.sweeping
        && !state.diagnosticAcquiring
        && !state.finding
        && !state.finderStopping
    TextButton(
        onClick = { nativeFiles.beginImport(ImportDocumentKind.PRESET) },
        enabled = enabled && !nativeState.value.busy,
    ) {
        Text(
            text = "IMPORT PRESET",
            color = DampedCyan,
            fontFamily = JetBrainsMono,
            letterSpacing = 1.sp,
        )
    }
}
