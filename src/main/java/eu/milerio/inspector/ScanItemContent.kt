/*
 * Draws one scan snapshot of a lazy list as a card chosen by index, with its start time, tag
 * count, status, export actions and a delete button. Pressing delete only stores the scan's id in
 * the shared deletingScan state and removes nothing itself.
 */
package eu.milerio.inspector

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

internal class ScanItemContent(
  private val items: List<Snapshot>,
  private val s: UiState,
  private val deletingScan: MutableState<String?>,
) {
  @Composable
  fun invoke(
    lazyItemScope: LazyItemScope,
    index: Int,
  ) {
    val snapshot = items[index]
    Card(modifier = Modifier.fillMaxWidth()) {
      Column(modifier = Modifier.padding(16.dp)) {
        Text(DateFormat.getDateTimeInstance().format(Date(snapshot.startedAt)))
        // The count is the size of tags, so a snapshot with three tags shows "3 EPC" followed by
        // its status label.
        Text("${snapshot.tags.size} EPC · ${label(snapshot.status)}")
        ExportActions(snapshot)
        TextButton(
          onClick = { deletingScan.value = snapshot.id },
          modifier = Modifier.testTag("delete_scan_${snapshot.id}"),
          // Deleting is only possible while no reader operation is running.
          enabled = !((s.scanning || s.sweeping) || s.diagnosticAcquiring || s.finding || s.finderStopping),
          content = { Text(label("delete_scan")) },
        )
      }
    }
  }
}
