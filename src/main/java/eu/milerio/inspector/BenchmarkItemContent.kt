/*
 * Draws one benchmark archive of a lazy list, chosen by index, with its status, recording time and
 * a save action for its JSON.
 */
package eu.milerio.inspector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.text.DateFormat
import java.util.Date
import androidx.compose.material3.Text

internal class BenchmarkItemContent(
  private val items: List<BenchmarkArchive>,
) {
  @Composable
  fun invoke(
    lazyItemScope: LazyItemScope,
    index: Int,
  ) {
    val archive = items[index]
    Panel("${label("benchmark")} · ${label(archive.status)}") {
      // Date reads recordedAt as epoch milliseconds, and the default locale's date-time style
      // formats it.
      Text(DateFormat.getDateTimeInstance().format(Date(archive.recordedAt)))
      SaveTextAction(
        archive.json,
        "TAGQIRO-SIMULATION-benchmark-${archive.recordedAt}.json",
        label("export_raw"),
      )
    }
  }
}
