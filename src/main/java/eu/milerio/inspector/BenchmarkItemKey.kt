/*
 * Adapts an item-to-key function into an index lookup over the benchmark archives.
 */
package eu.milerio.inspector

internal class BenchmarkItemKey(
  private val key: (Any) -> Any?,
  private val items: List<BenchmarkArchive>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
