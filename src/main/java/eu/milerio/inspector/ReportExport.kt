/*
 * Renders export and share buttons for a scan snapshot and for plain text, both backed by the
 * model from LocalNativeFiles. Each composable collects that model's state, so its buttons disable
 * while an operation is busy. ExportActions offers one direct button per ReportFormat, plus a
 * share dropdown listing the same formats, all calling exportSnapshot. SaveTextAction does the
 * same for a string through exportText.
 */
package eu.milerio.inspector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun ExportActions(scan: Snapshot) {
    val model = LocalNativeFiles.current
    val nativeState by model.state.collectAsState()
    var shareMenu by remember { mutableStateOf(false) }
    val busy = nativeState.busy
    // Export needs no busy operation, a finalized scan and at least one tag; an empty scan
    // disables the buttons without showing the stop hint below.
    val enabled = !busy && scan.finalized && scan.tags.isNotEmpty()

    FlowRow {
        ReportFormat.entries.forEach { format ->
            TextButton(
                onClick = { model.exportSnapshot(scan, format) },
                enabled = enabled
            ) { Text(format.name) }
        }
        Box {
            TextButton(
                onClick = { shareMenu = true },
                enabled = enabled
            ) { Text(label("share")) }
            // Picking an item closes the menu before exporting in SHARE mode; tapping outside also
            // resets shareMenu.
            DropdownMenu(expanded = shareMenu, onDismissRequest = { shareMenu = false }) {
                ReportFormat.entries.forEach { format ->
                    DropdownMenuItem(
                        text = { Text(format.name) },
                        onClick = {
                            shareMenu = false
                            model.exportSnapshot(scan, format, DocumentMode.SHARE)
                        }
                    )
                }
            }
        }
    }
    // The hint appears only when tags exist but the scan is not yet finalized.
    if (!scan.finalized && scan.tags.isNotEmpty()) {
        Text(label("export_stop_first"))
    }
    // The dropped-observation count follows the overflow label, and only when at least one
    // observation was dropped.
    if (scan.droppedObservations > 0) {
        Text(label("overflow") + ": " + scan.droppedObservations)
    }
}

@Composable
fun SaveTextAction(
    content: String,
    filename: String,
    title: String
) {
    val model = LocalNativeFiles.current
    val nativeState by model.state.collectAsState()
    // Both buttons send the same content and filename; only the second adds SHARE mode.
    FlowRow {
        TextButton(
            onClick = { model.exportText(content, filename) },
            enabled = !nativeState.busy
        ) { Text(title) }
        TextButton(
            onClick = { model.exportText(content, filename, DocumentMode.SHARE) },
            enabled = !nativeState.busy
        ) { Text(label("share")) }
    }
}
