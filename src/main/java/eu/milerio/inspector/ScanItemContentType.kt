/*
 * Adapts an item-to-type function into an index lookup over the scan snapshots.
 */
package eu.milerio.inspector

internal class ScanItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Snapshot>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
