/*
 * Adapts an item-to-key function into an index lookup over the scan snapshots.
 */
package eu.milerio.inspector

internal class ScanItemKey(
  private val key: (Any) -> Any?,
  private val items: List<Snapshot>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
